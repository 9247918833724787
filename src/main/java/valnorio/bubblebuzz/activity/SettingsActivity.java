/*
 * Builds an expandable list of three groups from parallel resource tables, where a group's
 * expanded state is its on/off setting, saved as settings_ex_ plus the group position. Child rows
 * open a dialog whose id packs group and child position; the dialogs save the chosen level or time
 * and refresh that row's text through showChildText. All taps count only while bubblebuzz is on:
 * onGroupClick eats group taps and onChildClick shows no dialog when it is off. Changing group 1
 * or 2, or a time, calls MyService.startOrStopMyService so the service and Daemon pick up the new
 * values.
 */
package valnorio.bubblebuzz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TimePicker;

import valnorio.bubblebuzz.utils.Utils;
import valnorio.bubblebuzz.utils.Utils.key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings activity: battery low guard, auto on/off times and the status bar icon
 *
 */
public class SettingsActivity extends Activity implements OnChildClickListener, OnGroupExpandListener, OnGroupCollapseListener, OnGroupClickListener {

	/**
	 * Registered in onCreate and unregistered in onDestroy; it listens only for
	 * ACTION_SERVER_STATE.
	 */
	private Receive receive;

	private IntentFilter filter;

	private ExpandableListView settings_list;

	// Same order as ExAdapter's grey icon tables for SettingsActivity.
	private final int[] GROUP_NAME = { R.string.setting_group_batterylow, R.string.setting_group_autobubble, R.string.setting_group_shownotify };
	/**
	 * Parallel to GROUP_NAME and GROUP_IMAGE: index i of each belongs to group i.
	 */
	private final int[] GROUP_SUMMARY = { R.string.setting_group_batterylows, R.string.setting_group_autobubbles, R.string.setting_group_shownotifys };
	private final int[] GROUP_IMAGE = { R.drawable.icon_battery, R.drawable.icon_enable, R.drawable.icon_icon };

	// Flat like NotificationActivity's: group 0 uses entry 0 and group 1 uses 1-2.
	private final int[] CHILD_NAME = { R.string.setting_child_batterylow, R.string.setting_child_enabubble, R.string.setting_child_disbubble };
	/**
	 * Indexed by the same flat child index as CHILD_NAME, not by position inside a group.
	 */
	private final int[] CHILD_IMAGE = { R.drawable.icon_batterylevel, R.drawable.icon_autoenable, R.drawable.icon_autodisable };

	// Start and stop time of group 1: hour and minute keys, and initConfig's defaults 7:30 and 22:00.
	private final key[][] TIME_KEY = { { key.enableautohour, key.enableautomin }, { key.disableautohour, key.disableautomin } };
	/**
	 * Each entry is the fallback that time() uses for the key in the same slot of TIME_KEY.
	 */
	private final int[][] TIME_DEFAULT = { { 7, 30 }, { 22, 0 } };

	/**
	 * Only CHOOSE[0] is put into the group maps by showList.
	 */
	private final int[] CHOOSE = { R.drawable.checkbox_on, R.drawable.checkbox_off };

	/**
	 * Group maps use keys 0 to 3 and child maps use keys 0, 2 and 4.
	 */
	private final String[] MAPKEY = { "name", "summary", "image", "choose", "text" };

	/**
	 * One map per group; childList.get(g) holds group g's child maps, which showChildText edits in
	 * place.
	 */
	private List<Map<String, Object>> groupList;
	private List<List<Map<String, Object>>> childList;

	private ExAdapter exAdapter;

	/**
	 * Filled only in showList from the saved settings; the expand and collapse handlers write the
	 * settings, not this array.
	 */
	private boolean[] expanded;

	/**
	 * Dialog ids: the high byte is the group position plus one and the low byte is the child
	 * position plus one.
	 */
	private final int POWERLOW = 0x101;
	/**
	 * onCreateDialog turns this and DISABLE into a child index by subtracting ENABLE, giving 0 for
	 * the start time and 1 for the stop time.
	 */
	private final int ENABLE = 0x201;
	private final int DISABLE = 0x202;

	/**
	 * A field rather than a local because the item listener changes it and the OK listener saves
	 * it later.
	 */
	private int mWhich;
	private AlertDialog.Builder build;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Registered before showList so a switch change while the activity lives redraws the rows.
		receive = new Receive();
		filter = new IntentFilter();
		filter.addAction("valnorio.bubblebuzz.ACTION_SERVER_STATE");
		registerReceiver(receive, filter);

		settings_list = (ExpandableListView) findViewById(R.id.settings_mainlist);
		groupList = new ArrayList<Map<String, Object>>();
		childList = new ArrayList<List<Map<String, Object>>>();
		// Builds rows for all three groups and restores their saved expanded state.
		showList(GROUP_NAME.length);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receive);
	}

	@Override
	public boolean onChildClick(ExpandableListView _parent, View _v, int _groupPosition, int _childPosition, long _id) {
		// While the switch is off the tap is still consumed, but no dialog opens.
		if ((Boolean) Utils.readSet(key.bubblebuzz.toString(), new Boolean(false), SettingsActivity.this)) {
			// Group 0 child 0 is 0x101, group 1 child 0 is 0x201 and child 1 is 0x202.
			this.showDialog(((_groupPosition + 1) << 8) + _childPosition + 1);
		}
		return true;
	}

	@Override
	public void onGroupCollapse(int _groupPosition) {
		// Collapsing turns the setting off, for example settings_ex_1 false stops auto on/off.
		Utils.writeSet(key.settings_ex_.toString() + _groupPosition, new Boolean(false), this);
		// Auto on/off and the status bar icon are read by MyService and Daemon when they start.
		if (_groupPosition != 0) {
			MyService.startOrStopMyService(this);
		}
	}

	@Override
	public void onGroupExpand(int _groupPosition) {
		// Expanding turns the setting on, mirroring onGroupCollapse.
		Utils.writeSet(key.settings_ex_.toString() + _groupPosition, new Boolean(true), this);
		if (_groupPosition != 0) {
			MyService.startOrStopMyService(this);
		}
	}

	@Override
	protected Dialog onCreateDialog(int _id) {
		switch (_id) {
		// 低电量
		case POWERLOW:
			this.build = new AlertDialog.Builder(this);
			String[] items = this.getResources().getStringArray(R.array.settings_lowpower);
			// The -1 fallback detects that no level was ever saved; it is replaced by item 0 and
			// saved, so from then on MyService, whose own fallback is item 1, also uses item 0.
			mWhich = (Integer) Utils.readSet(Utils.key.prowerlow.toString(), new Integer(-1), SettingsActivity.this);
			if (mWhich == -1) {
				mWhich = 0;
				Utils.writeSet(Utils.key.prowerlow.toString(), new Integer(mWhich), SettingsActivity.this);
			}
			build.setTitle(R.string.setting_child_batterylow);
			// Picking an item only changes mWhich; nothing is saved until OK, so Back or Cancel
			// keeps the old level.
			build.setSingleChoiceItems(items, mWhich, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mWhich = which;
				}
			});
			// Activity.showDialog calls onCreateDialog only the first time for each id, so this
			// builder and the initial choice are made once per activity.
			build.setPositiveButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.writeSet(Utils.key.prowerlow.toString(), new Integer(mWhich), SettingsActivity.this);
					// Group 0, child 0, flat index 0 is the battery row.
					showChildText(0, 0, 0);
				}
			});
			return build.create();

		// 自动启动 / 自动禁用
		case ENABLE:
		case DISABLE:
			// ENABLE gives 0 and DISABLE gives 1, the row of TIME_KEY and TIME_DEFAULT to use.
			final int child = _id - ENABLE;
			// Opens at the saved or default time in 24-hour mode, the last argument.
			return new TimePickerDialog(this, new OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					Utils.writeSet(TIME_KEY[child][0].toString(), new Integer(hourOfDay), SettingsActivity.this);
					Utils.writeSet(TIME_KEY[child][1].toString(), new Integer(minute), SettingsActivity.this);
					// The flat index is child plus one, because CHILD_NAME entries 1 and 2 are the
					// start and stop rows.
					showChildText(1, child, child + 1);
					// Restarted after saving, so MyService or Daemon reads the new time.
					MyService.startOrStopMyService(SettingsActivity.this);
				}
			}, time(child, 0), time(child, 1), true);
		}
		// Any id other than the three above gets no dialog.
		return null;
	}

	/**
	 * The current value of child _index (flat, as in CHILD_NAME): the battery level or a time.
	 */
	private String getChildText(int _index) {
		switch (_index) {
		case 0:
			String[] items = this.getResources().getStringArray(R.array.settings_lowpower);
			// The fallback 0 matches what the battery dialog saves on first open.
			return items[(Integer) Utils.readSet(Utils.key.prowerlow.toString(), new Integer(0), this)];
		default:
			// Flat index 1 or 2 maps to time row 0 or 1; with nothing saved, index 2 gives
			// "22:00", and %02d pads 7:30 to "07:30".
			return String.format("%02d:%02d", time(_index - 1, 0), time(_index - 1, 1));
		}
	}

	/**
	 * Hour (_part 0) or minute (_part 1) of the start (_child 0) or stop (_child 1) time.
	 */
	private int time(int _child, int _part) {
		return (Integer) Utils.readSet(TIME_KEY[_child][_part].toString(), new Integer(TIME_DEFAULT[_child][_part]), this);
	}

	// 刷新子项的当前值
	private void showChildText(int _groupPosition, int _childPosition, int _index) {
		// MAPKEY[4] is the child's value text, bound to setting_child_text by the adapter.
		childList.get(_groupPosition).get(_childPosition).put(MAPKEY[4], getChildText(_index));
		exAdapter.notifyDataSetChanged();
	}

	class Receive extends BroadcastReceiver {

		@Override
		public void onReceive(Context _context, Intent _intent) {
			// The switch changed: redraw the rows in colour or grey.
			if (_intent.getAction().equals("valnorio.bubblebuzz.ACTION_SERVER_STATE")) {
				exAdapter.notifyDataSetChanged();
				exAdapter.notifyDataSetInvalidated();
			}
		}
	}

	// 展开list
	private void showList(int _groupLength) {
		Map<String, Object> mapGroup;
		Map<String, Object> mapChild;
		List<Map<String, Object>> listInner;
		for (int i = 0; i < _groupLength; i++) {
			mapGroup = new HashMap<String, Object>();
			groupList.add(mapGroup);
			mapGroup.put(MAPKEY[0], this.getResources().getString(GROUP_NAME[i]));
			mapGroup.put(MAPKEY[1], this.getResources().getString(GROUP_SUMMARY[i]));
			mapGroup.put(MAPKEY[2], GROUP_IMAGE[i]);
			mapGroup.put(MAPKEY[3], CHOOSE[0]);
			listInner = new ArrayList<Map<String, Object>>();

			// Group 0 has child 0, group 1 has children 1 and 2, group 2 has none.
			int first = (i == 0) ? 0 : 1;
			// For i equal to 1 the loop runs j from 1 to 2, so those rows read CHILD_NAME[1] and
			// CHILD_NAME[2].
			int count = (i == 0) ? 1 : (i == 1) ? 2 : 0;
			for (int j = first; j < first + count; j++) {
				mapChild = new HashMap<String, Object>();
				listInner.add(mapChild);
				mapChild.put(MAPKEY[0], this.getResources().getString(CHILD_NAME[j]));
				mapChild.put(MAPKEY[2], CHILD_IMAGE[j]);
				// The row text is read with the flat index j, so it shows the saved value when the
				// list is built.
				mapChild.put(MAPKEY[4], getChildText(j));
			}
			// Added even when empty for group 2, so childList positions stay equal to group
			// positions for showChildText.
			childList.add(listInner);
		}

		// The group view ids are in the same order as MAPKEY: name, summary, image, choose.
		exAdapter = new ExAdapter(groupList, childList, new String[] { MAPKEY[0], MAPKEY[1], MAPKEY[2], MAPKEY[3] },
				new String[] { MAPKEY[0], MAPKEY[2], MAPKEY[4] }, new int[] { R.id.settings_group_title,
						R.id.settings_group_summary, R.id.settings_group_image, R.id.settings_group_choose }, new int[] {
						R.id.settings_child_title, R.id.settings_child_image, R.id.setting_child_text }, R.layout.settings_group,
				R.layout.settings_child, this, this.getClass());

		settings_list.setAdapter(exAdapter);
		settings_list.setGroupIndicator(null);
		settings_list.setChildDivider(this.getResources().getDrawable(R.drawable.list_devi));

		settings_list.setOnChildClickListener(this);
		// onGroupClick consumes group taps while the switch is off, so groups cannot then be
		// expanded or collapsed.
		settings_list.setOnGroupClickListener(this);

		expanded = new boolean[_groupLength];
		for (int i = 0; i < _groupLength; i++) {
			// With nothing saved every group starts expanded.
			expanded[i] = (Boolean) Utils.readSet(key.settings_ex_.toString() + i, new Boolean(true), SettingsActivity.this);
			if (expanded[i]) {
				settings_list.expandGroup(i);
			}
		}

		// Attached after the saved state is restored, so opening the tab neither rewrites the
		// settings nor restarts the service.
		settings_list.setOnGroupExpandListener(this);
		settings_list.setOnGroupCollapseListener(this);
	}

	@Override
	public boolean onGroupClick(ExpandableListView _parent, View _v, int _groupPosition, long _id) {
		// Returning true marks the tap handled, which stops the list from expanding or collapsing
		// the group.
		return !(Boolean) Utils.readSet(key.bubblebuzz.toString(), new Boolean(false), SettingsActivity.this);
	}
}
