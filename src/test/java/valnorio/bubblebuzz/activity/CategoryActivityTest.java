/*
 * Tests CategoryActivity opened as tab 0 of MainActivity. row lays the list out at 480 by 800
 * after idling the looper, image reads which drawable resource an ImageView was made from, and tap
 * clicks a row and idles. The tests cover flipping category settings, grey rows that ignore taps
 * while the switch is off, the Gmail account dialog with and without accounts, and the menu links.
 */
package valnorio.bubblebuzz.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import valnorio.bubblebuzz.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
	MainActivity main;
	CategoryActivity act;
	ListView list;

	// Tab i's activity, built from its TabSpec's intent
	static <T> T tab(MainActivity main, int i, Class<T> c) {
		TabHost h = main.getTabHost();
		h.setCurrentTab(i);
		// The activity is built apart from the tab host, from the same intent the TabSpec holds;
		// the raw Class cast lets the method return T.
		return (T) Robolectric.buildActivity((Class) c, shadowOf(shadowOf(h).getCurrentTabSpec()).getContentAsIntent()).setup().get();
	}

	@Before
	public void open() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		act = tab(main, 0, CategoryActivity.class);
		list = (ListView) act.findViewById(R.id.categroy_mainlist);
	}

	View row(int i) {
		shadowOf(getMainLooper()).idle();
		// Without this layout pass the list has no child views and getChildAt returns null.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(i);
	}

	int image(int i, int id) {
		return shadowOf(((ImageView) row(i).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void tap(int i) {
		list.performItemClick(row(i), i, i);
		shadowOf(getMainLooper()).idle();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void rowsShowAndTapFlipsItsSetting() {
		// Row 3 is Gmail, which shows the edit icon instead of a checkbox.
		assertEquals(5, list.getCount());
		assertEquals(act.getString(R.string.category_gtalk), ((TextView) row(4).findViewById(R.id.category_item_title)).getText().toString());
		assertEquals(R.drawable.icon_mms, image(1, R.id.category_item_image));
		assertEquals(R.drawable.edit, image(3, R.id.category_item_check));
		// Row 3 is skipped because it opens the account dialog instead of flipping;
		// Utils.key.values()[i] assumes the first key constants follow the row order.
		for (int i : new int[] { 0, 1, 2, 4 }) {
			assertEquals(R.drawable.checkbox_on, image(i, R.id.category_item_check));
			tap(i);
			assertEquals(false, Utils.readSet(Utils.key.values()[i].toString(), true, act));
			assertEquals(R.drawable.checkbox_off, image(i, R.id.category_item_check));
		}
		// A second tap on row 0 flips sms back to true.
		tap(0);
		assertEquals(true, Utils.readSet("sms", false, act));
	}

	@Test
	public void switchedOffRowsTurnGreyAndIgnoreTaps() {
		// The list is laid out once before the switch is pressed.
		row(0);
		main.findViewById(R.id.button_switch).performClick();
		assertEquals(0xff888888, ((TextView) row(0).findViewById(R.id.category_item_title)).getCurrentTextColor());
		assertEquals(R.drawable.icon_sms_g, image(0, R.id.category_item_image));
		assertEquals(R.drawable.edit_g, image(3, R.id.category_item_check));
		tap(0);
		tap(3);
		// Both taps were ignored: sms is unchanged and no Gmail dialog opened.
		assertEquals(true, Utils.readSet("sms", false, act));
		assertEquals(R.drawable.checkbox_on_g, image(0, R.id.category_item_check));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void gmailRowListsAccountsAndOkSavesChoices() {
		AccountManager am = AccountManager.get(act);
		shadowOf(am).addAccount(new Account("a@gmail.com", "com.google"));
		shadowOf(am).addAccount(new Account("b@gmail.com", "com.google"));
		tap(3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("b@gmail.com", shadowOf(d).getItems()[1]);
		// Both accounts start checked, so clicking item 0 unchecks the first one.
		shadowOf(d).clickOnItem(0);
		ok(d);
		assertEquals(2, Utils.readSet("gmailnum", 0, act));
		assertEquals("b@gmail.com", Utils.readSet("gmail_name_1", "", act));
		assertEquals(false, Utils.readSet("gmail_chose_0", true, act));
		assertEquals(true, Utils.readSet("gmail_chose_1", false, act));
		// The Gmail row's own setting is left untouched; only the per-account keys are written,
		// which is what MyService.gmailChosen reads.
		assertNull(Utils.readSet("gmail", null, act));
	}

	@Test
	public void gmailRowWithoutAccountsSaysEmpty() {
		tap(3);
		assertEquals(act.getString(R.string.empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// With no gmailnum saved, MyService.gmailChosen still sees -1 and counts every account.
		assertNull(Utils.readSet("gmailnum", null, act));
	}

	@Test
	public void menuLinksOpenViews() {
		main.onOptionsItemSelected(new RoboMenuItem(258));
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		// This item shows a dialog first and starts the view only after OK.
		main.onOptionsItemSelected(new RoboMenuItem(259));
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
	}
}
