/*
 * Builds MainActivity and then SettingsActivity directly, and checks the settings list. There are
 * three groups, whose expanded state and check icon follow the settings_ex keys, child rows that
 * show stored values, and dialogs that set battery level and times. group() and child() ask the
 * adapter for new views, so they reflect the current settings. click() clicks by flat position,
 * and c < 0 means the group row. Turning the switch off in MainActivity greys the rows and makes
 * them ignore clicks.
 */
package valnorio.bubblebuzz.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import valnorio.bubblebuzz.utils.Utils;


@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	MainActivity main;
	SettingsActivity settings;
	ExpandableListView list;

	@Before
	public void openTab() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The third tab's intent, as MainActivity gives it.
		settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(main, SettingsActivity.class)).setup().get();
		list = (ExpandableListView) settings.findViewById(R.id.settings_mainlist);
	}

	View group(int g) {
		// Passing a null convertView makes the adapter build a new row from the current state
		// instead of reusing one on screen.
		return list.getExpandableListAdapter().getGroupView(g, false, null, list);
	}

	View child(int g, int c) {
		return list.getExpandableListAdapter().getChildView(g, c, false, null, list);
	}

	int image(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	String text(View row) {
		return ((TextView) row.findViewById(R.id.setting_child_text)).getText().toString();
	}

	void click(int g, int c) {
		// Flat positions count only visible rows, so a child can be clicked only while its group
		// is expanded.
		long packed = c < 0 ? ExpandableListView.getPackedPositionForGroup(g) : ExpandableListView.getPackedPositionForChild(g, c);
		list.performItemClick(null, list.getFlatListPosition(packed), 0);
	}

	Object read(String name) {
		// A null default makes unset keys read as null.
		return Utils.readSet(name, null, settings);
	}

	@Test
	public void firstRunShowsGroupsChecksAndValues() {
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals(settings.getString(R.string.setting_group_autobubble),
				((TextView) group(1).findViewById(R.id.settings_group_title)).getText().toString());
		int[] checks = { R.drawable.checkbox_on, R.drawable.checkbox_off, R.drawable.checkbox_on };
		for (int g = 0; g < 3; g++) {
			assertEquals(checks[g], image(group(g), R.id.settings_group_choose));
			// Groups 0 and 2 start expanded and group 1 starts collapsed.
			assertEquals(g != 1, list.isGroupExpanded(g));
		}
		assertEquals("10%", text(child(0, 0)));
		assertEquals("07:30", text(child(1, 0)));
		assertEquals("22:00", text(child(1, 1)));
	}

	@Test
	public void collapseAndExpandWriteTheirGroupsKey() {
		// Clicking collapsed group 1 expands it and stores true; clicking expanded group 2 stores
		// false; group 0's key is untouched until it is clicked.
		click(1, -1);
		assertEquals(true, read("settings_ex_1"));
		assertEquals(R.drawable.checkbox_on, image(group(1), R.id.settings_group_choose));
		click(2, -1);
		assertEquals(false, read("settings_ex_2"));
		assertEquals(R.drawable.checkbox_off, image(group(2), R.id.settings_group_choose));
		assertEquals(true, read("settings_ex_0"));
		click(0, -1);
		assertEquals(false, read("settings_ex_0"));
		assertEquals(true, read("settings_ex_1"));
	}

	@Test
	public void batteryDialogSavesChosenLevel() {
		click(0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(3);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The battery key stores the item index: item 3 is stored as 3 and shown as "20%".
		assertEquals(3, read("prowerlow"));
		assertEquals("20%", text(child(0, 0)));
	}

	@Test
	public void timeDialogsSaveStartAndStopTimes() {
		// Group 1 is expanded first so its children have flat positions to click.
		click(1, -1);
		click(1, 0);
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(6, 45);
		dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		assertEquals(6, read("enableautohour"));
		assertEquals(45, read("enableautomin"));
		// The positive button stores hour and minute separately, and the row shows them
		// zero-padded, as in "06:45".
		assertEquals("06:45", text(child(1, 0)));
		click(1, 1);
		dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(23, 5);
		dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		assertEquals(23, read("disableautohour"));
		// Saving the stop time leaves the start hour as it was.
		assertEquals(6, read("enableautohour"));
		assertEquals("23:05", text(child(1, 1)));
	}

	@Test
	public void switchOffGreysRowsAndIgnoresClicks() {
		main.findViewById(R.id.button_switch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 is the first child of expanded group 0, just after the group row.
		View row = list.getChildAt(1);
		assertEquals(Color.GRAY, ((TextView) row.findViewById(R.id.setting_child_text)).getCurrentTextColor());
		assertEquals(R.drawable.icon_battery_g, image(group(0), R.id.settings_group_image));
		// When switched off, the group uses the "_g" variants of its image and check drawables.
		assertEquals(R.drawable.checkbox_on_g, image(group(0), R.id.settings_group_choose));
		click(0, 0);
		click(0, -1);
		assertEquals(true, read("settings_ex_0"));
		assertTrue(list.isGroupExpanded(0));
		// Both clicks are ignored: no dialog opens, group 0 stays expanded and its key keeps true.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
