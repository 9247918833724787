/*
 * Opens the notification tab of MainActivity and drives its expandable list. The tests cover group
 * expand and collapse, taps that open choice dialogs, and a ringtone picker that queries audio
 * from a provider registered under the "media" authority. tap() expands a group and clicks a child
 * by its flat position. The newest dialog comes from ShadowAlertDialog and is confirmed through
 * CategoryActivityTest.ok. Media supplies picker rows, NoTones supplies none, and one test
 * registers no provider at all.
 */
package valnorio.bubblebuzz.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import valnorio.bubblebuzz.utils.Utils;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
	NotificationActivity act;
	ExpandableListView list;

	static NotificationActivity open() {
		// Tab index 1 of a freshly set up MainActivity is the notification screen.
		return CategoryActivityTest.tab(Robolectric.buildActivity(MainActivity.class).setup().get(), 1, NotificationActivity.class);
	}

	// Taps child c of group g (its group expanded)
	static void tap(NotificationActivity a, int g, int c) {
		ExpandableListView l = (ExpandableListView) a.findViewById(R.id.notify_mainlist);
		l.expandGroup(g);
		// performItemClick counts visible rows, so the packed child position is converted to a
		// flat one after the group is expanded.
		l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
		shadowOf(getMainLooper()).idle();
	}

	@Before
	public void setUp() {
		act = open();
		list = (ExpandableListView) act.findViewById(R.id.notify_mainlist);
	}

	int check(int g) {
		shadowOf(getMainLooper()).idle();
		list.measure(480, 800);
		// Measuring and laying out creates the row views, so getChildAt can find the group row at
		// its flat position.
		list.layout(0, 0, 480, 800);
		ImageView v = (ImageView) list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g))).findViewById(R.id.notification_group_check);
		// The check image is identified by the drawable resource it was created from.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	AlertDialog choose(int g, int c, int item) {
		tap(act, g, c);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A negative item skips selecting anything, so OK confirms whatever the dialog already has
		// selected.
		if (item >= 0)
			shadowOf(d).clickOnItem(item);
		CategoryActivityTest.ok(d);
		return d;
	}

	@Test
	public void groupsOpenAsFirstRunAndFollowExpandCollapse() {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// "3421" means 3 groups, with 4, 2 and 1 children.
		assertEquals("3421", "" + a.getGroupCount() + a.getChildrenCount(0) + a.getChildrenCount(1) + a.getChildrenCount(2));
		assertTrue(list.isGroupExpanded(0));
		assertFalse(list.isGroupExpanded(1) || list.isGroupExpanded(2));
		assertEquals(R.drawable.checkbox_on, check(0));
		assertEquals(R.drawable.checkbox_off, check(1));
		list.expandGroup(1);
		list.collapseGroup(0);
		assertEquals(true, Utils.readSet("notify_ex_1", false, act));
		assertEquals(false, Utils.readSet("notify_ex_0", true, act));
		assertEquals(R.drawable.checkbox_on, check(1));
		// Expanding group 1 stores notify_ex_1 as true and collapsing group 0 stores notify_ex_0
		// as false, and the check icons follow.
		assertEquals(R.drawable.checkbox_off, check(0));
	}

	@Test
	public void switchedOffTapsDoNothing() {
		Utils.writeSet("bubblebuzz", false, act);
		// With the switch off, clicking the group row leaves it collapsed.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
		assertFalse(list.isGroupExpanded(1));
		tap(act, 0, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void choiceDialogsShowArrayAndSaveIndexOnOk() {
		int[][] c = { { 0, 0, R.array.notify_timeout }, { 0, 1, R.array.notify_moving }, { 0, 3, R.array.notify_color },
				{ 1, 1, R.array.notify_ringtones }, { 2, 0, R.array.notify_vibrate } };
		String[] k = { "timeout", "bubblemove", "color", "ringinterval", "vibrateinterval" };
		for (int i = 0; i < 5; i++) {
			// i / 2 + 1 picks items 1, 1, 2, 2, 3 for the five dialogs, and the same index must be
			// stored under the matching key.
			AlertDialog d = choose(c[i][0], c[i][1], i / 2 + 1);
			assertArrayEquals(act.getResources().getStringArray(c[i][2]), shadowOf(d).getItems());
			assertEquals(i / 2 + 1, Utils.readSet(k[i], -1, act));
		}
		// a reopened dialog saves its own choice, not the last dialog's
		choose(0, 0, -1);
		// Reopening the timeout dialog and confirming without a tap keeps 1, not the 3 chosen in
		// the vibrate dialog.
		assertEquals(1, Utils.readSet("timeout", -1, act));
	}

	// Internal audio: two ringtones and a notification sound, filtered by the picker's is_ringtone=?
	public static class Media extends ContentProvider {
		Object[][] rows = { { 1, "Alpha", "/m/a.ogg", "1" }, { 2, "Beta", "/m/b.ogg", "1" }, { 3, "Gamma", "/m/c.ogg", "0" } };
		public boolean onCreate() { return true; }
		/**
		 * Returns only rows whose fourth column equals the selection argument, copying the first
		 * three columns in projection order; Alpha and Beta match "1".
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor m = new MatrixCursor(p);
			for (Object[] r : rows)
				if (s.equals("is_ringtone=?") && r[3].equals(a[0]))
					m.addRow(Arrays.copyOf(r, 3));
			return m;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void ringtonePickerPreviewsAndSavesTone() {
		Robolectric.setupContentProvider(Media.class, "media");
		final DataSource[] played = new DataSource[1];
		// Records each data source given to the player and reports a 1000 ms track, so a preview
		// can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(s -> (played[0] = s) == null ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Choosing colour item 2 first leaves a different dialog's index behind.
		choose(0, 3, 2);
		// OK without a tap keeps the first tone, not the colour dialog's index
		AlertDialog d = choose(1, 0, -1);
		assertArrayEquals(new String[] { "Alpha", "Beta" }, shadowOf(d).getItems());
		assertEquals("/m/a.ogg", Utils.readSet("ringtones", null, act));
		assertEquals(0, Utils.readSet("ringtonesNum", -1, act));
		tap(act, 1, 0);
		shadowOf(d).clickOnItem(1);
		// Tapping Beta previews it: the player is given the data source for its path.
		assertEquals(DataSource.toDataSource(act, Uri.parse("/m/b.ogg")), played[0]);
		CategoryActivityTest.ok(d);
		assertEquals("/m/b.ogg", Utils.readSet("ringtones", null, act));
		// OK stores both the chosen path and its list index.
		assertEquals(1, Utils.readSet("ringtonesNum", 0, act));
		// a tone that can't be played is still chosen
		ShadowMediaPlayer.setMediaInfoProvider(s -> null);
		tap(act, 1, 0);
		shadowOf(d).clickOnItem(0);
		CategoryActivityTest.ok(d);
		assertEquals("/m/a.ogg", Utils.readSet("ringtones", null, act));
	}

	/**
	 * Keeps the same query filter but has no rows, so every query returns an empty cursor.
	 */
	public static class NoTones extends Media {
		{ rows = new Object[0][]; }
	}

	@Test
	public void ringtonePickerWithNoTonesSavesNothing() {
		Robolectric.setupContentProvider(NoTones.class, "media");
		tap(act, 1, 0);
		CategoryActivityTest.ok(ShadowAlertDialog.getLatestAlertDialog());
		// Confirming the picker with no tones leaves "ringtones" unset.
		assertNull(Utils.readSet("ringtones", null, act));
	}

	@Test
	public void ringtonePickerWithoutMediaStoreIsEmpty() {
		tap(act, 1, 0);
		// With no provider at all, the picker dialog has no list view.
		assertNull(ShadowAlertDialog.getLatestAlertDialog().getListView());
		assertNull(Utils.readSet("ringtones", null, act));
	}
}
