/*
 * Shows the notification settings as an expandable list of three groups with four, two and one
 * child rows, built in showList from parallel resource arrays and handed to ExAdapter. Child
 * clicks are routed by group and child position either to a managed dialog id or to
 * BrightnessActivity. Each dialog reads a stored index through Utils.readSet, shows it as the
 * checked item and writes the checked index back through Utils.writeSet on OK. The ringtone dialog
 * instead lists ringtones from MediaStore and previews each one clicked with a MediaPlayer. Child
 * clicks and group toggling only work while the bubblebuzz setting is true, each group's expanded
 * state is stored across launches, and an ACTION_SERVER_STATE broadcast refreshes the adapter.
 */
package valnorio.bubblebuzz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;

import valnorio.bubblebuzz.utils.Utils;
import valnorio.bubblebuzz.utils.Utils.key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Notification setting activity
 *
 */
public class NotificationActivity extends Activity implements OnChildClickListener, OnGroupExpandListener, OnGroupCollapseListener, OnGroupClickListener {

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives while the activity
	 * exists.
	 */
	private Receive receive;
	
	private IntentFilter filter;

	private ExpandableListView notification_list;

	/**
	 * Indexed by group position 0 to 2; these three arrays must stay the same length and order.
	 */
	private final int[] GROUP_NAME = { R.string.notify_group_bubble, R.string.notify_group_ringtone, R.string.notify_group_vibrate };
	private final int[] GROUP_SUMMARY = { R.string.notify_group_bubbles, R.string.notify_group_ringtones, R.string.notify_group_vibrates };
	private final int[] GROUP_IMAGE = { R.drawable.icon_bubble, R.drawable.icon_audio,
			R.drawable.icon_vibrate };

	/**
	 * Flat over all groups: group 0 uses indices 0 to 3, group 1 uses 4 and 5, group 2 uses 6. The
	 * order must match both the offsets in showList and the switch cases in settingBubble,
	 * settingRingtone and settingVibrate.
	 */
	private final int[] CHILD_NAME = { R.string.notify_child_bubbletime, R.string.notify_child_bubbleinterval,
			R.string.notify_child_bubblebrightness, R.string.notify_child_bubblecolor, R.string.notify_child_ringtone, R.string.notify_child_ringtoneinterval,
			R.string.notify_child_vibrateinterval };
	private final int[] CHILD_SUMMARY = { R.string.notify_child_bubbletimes, R.string.notify_child_bubbleintervals,
			R.string.notify_child_bubblebrightnesss, R.string.notify_child_bubblecolors, R.string.notify_child_ringtones, R.string.notify_child_ringtoneintervals,
			R.string.notify_child_vibrateintervals };
	private final int[] CHILD_IMAGE = {R.drawable.icon_timeout, R.drawable.icon_bubbleinterval, R.drawable.icon_brightness,
			R.drawable.icon_color, R.drawable.icon_ringtones, R.drawable.icon_ringtoneinterval, R.drawable.icon_vibrateinterval};
	
	/**
	 * Of these, showList only puts CHOOSE[0] into the group rows.
	 */
	private final int[] CHOOSE = { R.drawable.checkbox_on, R.drawable.checkbox_off, R.drawable.edit };

	/**
	 * Group rows use all four keys and child rows only name and image, matching the from arrays
	 * passed to ExAdapter.
	 */
	private final String[] MAPKEY = { "name", "summary", "image", "choose" };

	private List<Map<String, Object>> groupList;
	private List<List<Map<String, Object>>> childList;

	private ExAdapter exAdapter;

	private boolean[] expanded;

	/**
	 * Dialog ids for showDialog: the high digit is the group position plus one and the low digit
	 * is the child position plus one, so 0x202 is group 1, child 1.
	 */
	private final int BUBBLETIMEOUT = 0x101;
	private final int BUBBLEMOVE = 0x102;
	private final int BUBBLEBRIGHTNESS = 0x103;
	private final int BUBBLECOLOR = 0x104;
	private final int RINGTONES = 0x201;
	private final int RINGTONESINTERVAL = 0x202;
	private final int VIBRATE = 0x301;

	/**
	 * Holds the choice of whichever single-choice dialog was built or clicked last.
	 */
	private int mWhich;
	private AlertDialog.Builder build;
	private MediaPlayer mediaPlayer;
	// The ringtone dialog's cursor, closed in onDestroy with the last preview's player.
	private Cursor ringCursor;
	
	/**
	 * File path from the MediaStore DATA column of the last previewed tone, or the saved path.
	 */
	private String ringPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);

		// The receiver calls into exAdapter, which showList creates before this method returns.
		receive = new Receive();
		filter = new IntentFilter();
		filter.addAction("valnorio.bubblebuzz.ACTION_SERVER_STATE");
		registerReceiver(receive, filter);
		
		notification_list = (ExpandableListView) findViewById(R.id.notify_mainlist);
		groupList = new ArrayList<Map<String, Object>>();
		childList = new ArrayList<List<Map<String, Object>>>();
		showList(GROUP_NAME.length, CHILD_NAME.length);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		unregisterReceiver(receive);
		if (ringCursor != null) {
			ringCursor.close();
		}
		if (mediaPlayer != null) {
			// Frees a preview player that was left open because the dialog never closed through OK
			// or cancel.
			mediaPlayer.release();
		}
	}
	
	@Override
	public boolean onChildClick(ExpandableListView _parent, View _v, int _groupPosition, int _childPosition, long _id) {
		// Reads the bubblebuzz setting with a default of false, so child rows do nothing until it
		// has been turned on.
		if ((Boolean)Utils.readSet(key.bubblebuzz.toString(), new Boolean(false), NotificationActivity.this)) {
			
			switch (_groupPosition) {
			case 0:
				this.settingBubble(_childPosition);
				break;
	
			case 1:
				this.settingRingtone(_childPosition);			
				
				break;
			case 2:
				this.settingVibrate(_childPosition);
				break;
	
			}
		}
		// Returning true consumes the click in every case, including when the setting is off.
		return true;
	}

	@Override
	public void onGroupCollapse(int _groupPosition) {
		// Stores the state under the notify_ex_ key name followed by the group position, which
		// showList reads back on the next launch.
		Utils.writeSet(key.notify_ex_.toString() + _groupPosition, new Boolean(false), this);
	}

	@Override
	public void onGroupExpand(int _groupPosition) {
		Utils.writeSet(key.notify_ex_.toString() + _groupPosition, new Boolean(true), this);
	}

	@Override
	protected Dialog onCreateDialog(int _id) {

		// mWhich is shared by every dialog, so OK writes the checked item of its own dialog
		// (checked()) rather than mWhich.
		this.build = new AlertDialog.Builder(this);
		String[] items = null;
		switch (_id) {
		// 气泡的超时时间
		case BUBBLETIMEOUT:
			items = this.getResources().getStringArray(R.array.notify_timeout);

			// A stored -1 means nothing has been saved yet, so index 0 is used and written back so
			// the setting exists.
			mWhich = (Integer) Utils.readSet(Utils.key.timeout.toString(), new Integer(-1), NotificationActivity.this);
			if (mWhich == -1) {
				mWhich = 0;
				Utils.writeSet(Utils.key.timeout.toString(), new Integer(mWhich), NotificationActivity.this);
			}
			build.setTitle(R.string.notify_child_bubbletime);
			// Clicking a row only updates mWhich; nothing is stored until OK.
			build.setSingleChoiceItems(items, mWhich, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mWhich = which;
				}
			});
			build.setPositiveButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.writeSet(Utils.key.timeout.toString(), new Integer(checked(dialog)), NotificationActivity.this);
				}
			});
			break;
		// 气泡移动的时间间隔
		case BUBBLEMOVE:
			items = this.getResources().getStringArray(R.array.notify_moving);

			mWhich = (Integer) Utils.readSet(Utils.key.bubblemove.toString(), new Integer(-1), NotificationActivity.this);
			if (mWhich == -1) {
				mWhich = 0;
				Utils.writeSet(Utils.key.bubblemove.toString(), new Integer(mWhich), NotificationActivity.this);
			}
			build.setTitle(R.string.notify_child_bubbleinterval);
			build.setSingleChoiceItems(items, mWhich, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mWhich = which;
				}
			});
			build.setPositiveButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.writeSet(Utils.key.bubblemove.toString(), new Integer(checked(dialog)), NotificationActivity.this);
				}
			});
			break;

		case BUBBLECOLOR:
			items = this.getResources().getStringArray(R.array.notify_color);

			mWhich = (Integer) Utils.readSet(Utils.key.color.toString(), new Integer(-1), NotificationActivity.this);
			if (mWhich == -1) {
				mWhich = 0;
				Utils.writeSet(Utils.key.color.toString(), new Integer(mWhich), NotificationActivity.this);
			}
			build.setTitle(R.string.notify_child_bubblecolor);
			build.setSingleChoiceItems(items, mWhich, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mWhich = which;
				}
			});
			build.setPositiveButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.writeSet(Utils.key.color.toString(), new Integer(checked(dialog)), NotificationActivity.this);
				}
			});
			break;
			
		// 当前的铃声
		case RINGTONES:

			// Saved index of the tone, default 0, used as the initial checked row of the
			// title-sorted list.
			int which = (Integer) Utils.readSet(Utils.key.ringtonesNum.toString(), new Integer(0), NotificationActivity.this);
			
			ringPath = (String) Utils.readSet(Utils.key.ringtones.toString(), null, NotificationActivity.this);

			ContentResolver cr = getContentResolver();
			
			// Queries internal audio rows flagged is_ringtone, sorted by title. Columns are 0 id,
			// 1 title and 2 DATA path. The cursor is kept open in ringCursor because the click
			// listener reads it after this method returns.
			final Cursor cursor = ringCursor = cr.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, "is_ringtone=?", new String[] { "1" },
					MediaStore.Audio.Media.TITLE);
			
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					
					// With no saved path, the first tone's path becomes the default, so OK can
					// save it even if nothing was previewed.
					if (ringPath == null && !cursor.isBeforeFirst()) {
						ringPath = cursor.getString(2);
					}

					// Titles go in cursor order, so a list position equals a cursor row for
					// moveToPosition in the click handler.
					String[] tones = new String[cursor.getCount()];
					
					int setTo = 0;
					
					do {
						if (!cursor.isBeforeFirst()) {
							tones[setTo++] = cursor.getString(1);
						}
					} while (cursor.moveToNext());
					
					if (!cursor.isBeforeFirst()) {
						build.setTitle(R.string.notify_child_ringtone);
						build.setSingleChoiceItems(tones, which, new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									
									// The last preview's player, playing or finished, is released
									// before the next preview is created.
									if (mediaPlayer != null) {
										mediaPlayer.release();
									}
									
									// If the move fails, ringPath keeps the previous tone's path.
									if (cursor.moveToPosition(which)) {
										ringPath = cursor.getString(2);
									}
									// DATA holds a file path, which Uri.parse turns into a
									// path-only Uri.
									mediaPlayer = MediaPlayer.create(NotificationActivity.this, Uri.parse(ringPath));
									// create gives null for a file that can't be played.
									if (mediaPlayer != null) {
										mediaPlayer.start();
									}

									// If an IllegalStateException is thrown before this line,
									// mWhich keeps its previous value.
									mWhich = which;

								} catch (IllegalStateException e) {

								}
							}
						});
					}
				}
				// Cancel and OK both stop a preview that is still playing and free the player so
				// sound does not go on after the dialog closes.
				build.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mediaPlayer != null) {
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
							}
							mediaPlayer.release();
							mediaPlayer = null;
						}
					}
				});
				
				build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mediaPlayer != null) {
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
							}
							mediaPlayer.release();
							mediaPlayer = null;	
						}
						// With no tones and no saved path there is nothing to save.
						if (ringPath != null) {
							Utils.writeSet(Utils.key.ringtones.toString(), ringPath, NotificationActivity.this);
							// The path and the checked index are saved together so the next show
							// checks the saved tone.
							Utils.writeSet(Utils.key.ringtonesNum.toString(), new Integer(checked(dialog)), NotificationActivity.this);
						}
					}
				});
			}
			break;

		// 铃声之间的时间间隔
		case RINGTONESINTERVAL:
			items = this.getResources().getStringArray(R.array.notify_ringtones);

			// No default is written here: a missing value leaves -1, which checks no item until
			// the user picks one.
			mWhich = (Integer) Utils.readSet(Utils.key.ringinterval.toString(), new Integer(-1), NotificationActivity.this);
			build.setTitle(R.string.notify_child_ringtoneinterval);
			build.setSingleChoiceItems(items, mWhich, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mWhich = which;
				}
			});
			build.setPositiveButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.writeSet(Utils.key.ringinterval.toString(), new Integer(checked(dialog)), NotificationActivity.this);
				}
			});
			break;

		case VIBRATE:
			items = this.getResources().getStringArray(R.array.notify_vibrate);

			// As with the other settings, a missing value becomes 0 and is stored.
			mWhich = (Integer) Utils.readSet(Utils.key.vibrateinterval.toString(), new Integer(-1), NotificationActivity.this);
			if (mWhich == -1) {
				mWhich = 0;
				Utils.writeSet(Utils.key.vibrateinterval.toString(), new Integer(mWhich), NotificationActivity.this);
			}
			build.setTitle(R.string.notify_child_vibrateinterval);
			build.setSingleChoiceItems(items, mWhich, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mWhich = which;
				}
			});
			build.setPositiveButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.writeSet(Utils.key.vibrateinterval.toString(), new Integer(checked(dialog)), NotificationActivity.this);
				}
			});
			break;
		}
		// When the ringtone query returns null, the builder gets no title, items or buttons.
		return build.create();
	}

	// The item checked in this dialog; mWhich may hold another dialog's choice.
	private int checked(DialogInterface _dialog) {
		ListView lv = ((AlertDialog) _dialog).getListView();
		// getListView gives null for a dialog built without items, and the code then falls back to
		// mWhich.
		return lv != null ? lv.getCheckedItemPosition() : mWhich;
	}

	// 气泡的设置
	private void settingBubble(int _childPosition) {
		Intent intent = null;
		Bundle bundle = null;
		// Child positions follow group 0 in showList: 0 timeout, 1 move interval, 2 brightness, 3
		// color.
		switch (_childPosition) {
		case 0:
			this.showDialog(BUBBLETIMEOUT);
			break;

		case 1:
			this.showDialog(BUBBLEMOVE);
			break;

		case 2:
			intent = new Intent(NotificationActivity.this, BrightnessActivity.class);
			bundle = new Bundle();
			bundle.putString("title", this.getResources().getString(R.string.brightness));
			// Passes the current system brightness, or 0 if that setting can't be found.
			bundle.putInt("light", Settings.System.getInt(this.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, 0));
			intent.putExtras(bundle);
			this.startActivity(intent);
			break;

		case 3:
			this.showDialog(BUBBLECOLOR);
			break;
		}
	}

	// 铃声的设置
	private void settingRingtone(int _childPosition) {
		// Child 0 is the tone picker and child 1 the interval between rings.
		switch (_childPosition) {
		case 0:
			this.showDialog(RINGTONES);
			break;

		case 1:
			this.showDialog(RINGTONESINTERVAL);
			break;

		}

	}

	// 震动的设置
	private void settingVibrate(int _childPosition) {
		switch (_childPosition) {
		case 0:
			this.showDialog(VIBRATE);
			break;
		}

	}

	class Receive extends BroadcastReceiver {

		@Override
		public void onReceive(Context _context, Intent _intent) {
			// Redraws the list when the service state broadcast arrives.
			if (_intent.getAction().equals("valnorio.bubblebuzz.ACTION_SERVER_STATE")) {
				exAdapter.notifyDataSetChanged();
				exAdapter.notifyDataSetInvalidated();
			}
		}
	}

	// 展开list
	private void showList(int _groupLength, int _childLength) {
		Map<String, Object> mapGroup;
		Map<String, Object> mapChild;
		List<Map<String, Object>> listInner;
		for (int i = 0; i < _groupLength; i++) {
			mapGroup = new HashMap<String, Object>();
			groupList.add(mapGroup);
			mapGroup.put(MAPKEY[0], this.getResources().getString(GROUP_NAME[i]));
			mapGroup.put(MAPKEY[1], this.getResources().getString(GROUP_SUMMARY[i]));
			mapGroup.put(MAPKEY[2], GROUP_IMAGE[i]);
			// Each group starts with the CHOOSE[0] drawable in its choose slot.
			mapGroup.put(MAPKEY[3], CHOOSE[0]);
			listInner = new ArrayList<Map<String, Object>>();

			// Child counts are 4, 2 and 1, with offsets 0, 4 and 6 into the CHILD arrays. For
			// example, group 1 with j = 1 reads index 5, the ringtone interval row that
			// settingRingtone case 1 opens.
			switch (i) {
			case 0:
				for (int j = 0; j < 4; j++) {
					mapChild = new HashMap<String, Object>();
					listInner.add(mapChild);
					mapChild.put(MAPKEY[0], this.getResources().getString(CHILD_NAME[j]));
					mapChild.put(MAPKEY[2], CHILD_IMAGE[j]);
				}
				break;

			case 1:
				for (int j = 0; j < 2; j++) {
					mapChild = new HashMap<String, Object>();
					listInner.add(mapChild);
					mapChild.put(MAPKEY[0], this.getResources().getString(CHILD_NAME[j + 4]));
					mapChild.put(MAPKEY[2], CHILD_IMAGE[j + 4]);
				}
				break;

			case 2:
				for (int j = 0; j < 1; j++) {
					mapChild = new HashMap<String, Object>();
					listInner.add(mapChild);
					mapChild.put(MAPKEY[0], this.getResources().getString(CHILD_NAME[j + 6]));
					mapChild.put(MAPKEY[2], CHILD_IMAGE[j + 6]);
				}
				break;

			}
			childList.add(listInner);
		}

		// The four group keys map in order to title, summary, image and check views. The two child
		// keys map to the child title and image views.
		exAdapter = new ExAdapter(groupList, childList, MAPKEY, new String[] { MAPKEY[0], MAPKEY[2] }, new int[] {
				R.id.notification_group_title, R.id.notification_group_summary, R.id.notification_group_image,
				R.id.notification_group_check }, new int[] { R.id.notification_child_title, R.id.notification_child_image },
				R.layout.notification_group, R.layout.notification_child, this, this.getClass());

		notification_list.setAdapter(exAdapter);
		notification_list.setGroupIndicator(null);
		notification_list.setChildDivider(this.getResources().getDrawable(R.drawable.list_devi));

		// The activity handles all four list events itself.
		notification_list.setOnChildClickListener(this);
		notification_list.setOnGroupExpandListener(this);
		notification_list.setOnGroupCollapseListener(this);
		notification_list.setOnGroupClickListener(this);

		expanded = new boolean[_groupLength];

		for (int i = 0; i < _groupLength; i++) {
			// The default is true, so on a first run every group is expanded. expandGroup also
			// fires onGroupExpand, which writes true back.
			expanded[i] = (Boolean) Utils.readSet(key.notify_ex_.toString() + i, new Boolean(true), NotificationActivity.this);
			if (expanded[i]) {
				notification_list.expandGroup(i);
			}
		}

	}

	@Override
	public boolean onGroupClick(ExpandableListView _parent, View _v, int _groupPosition, long _id) {
		// Returning true consumes the click, so while bubblebuzz is off the groups can't be
		// expanded or collapsed. While it is on, false lets the list toggle the group normally.
		return !(Boolean)Utils.readSet(key.bubblebuzz.toString(), new Boolean(false), NotificationActivity.this);
	}
}
