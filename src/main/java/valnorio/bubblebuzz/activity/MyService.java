package valnorio.bubblebuzz.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import valnorio.bubblebuzz.utils.Utils;
import valnorio.bubblebuzz.utils.Utils.key;

import java.util.Calendar;

/**
 * Runs while bubblebuzz is on. It watches for new SMS, MMS, missed calls, Gmail and GTalk and reminds
 * of them with the bubble, the ringtone and vibration as the tabs set. It switches the app off on low
 * battery and at the auto-off time, and shows an ongoing notification.
 */
public class MyService extends Service {
	/**
	 * Set when a bubble opens; Back in MyActivity clears it, so the timeout leaves a closed bubble alone.
	 */
	public static boolean isTimeOut;
	// The numbers of the items of R.array.notify_timeout (s), notify_ringtones and notify_vibrate (min)
	// and settings_lowpower (%), in the same order.
	public static final int[] TIMEOUT = { 15, 30, 60, 180, 300 };
	public static final int[] RINGINTERVAL = { 1, 2, 5, 10 };
	public static final int[] VIBRATEINTERVAL = { 1, 2, 5, 10 };
	public static final int[] LOWPOWER = { 5, 10, 15, 20 };
	private static final int CLOSE = 1, VIBRATE = 2, AUTOOFF = 3, NOTIFY_ID = 1;
	private Receive receive;
	private AlarmReceiver alarmReceiver;
	private PendingIntent alarm;
	private boolean ringing;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE:
				if (isTimeOut && MyActivity.myActivity != null) {
					MyActivity.myActivity.finish();
				}
				break;
			case VIBRATE:
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
				sendEmptyMessageDelayed(VIBRATE, VIBRATEINTERVAL[num(key.vibrateinterval, 0)] * 60000L);
				break;
			case AUTOOFF:
				switchOff("valnorio.bubblebuzz.ACTION_AUTO_STATE");
				break;
			}
		}
	};

	/**
	 * Starts the service while bubblebuzz is on. Otherwise stops it and, while auto on/off is set,
	 * starts Daemon for the next auto start.
	 */
	public static void startOrStopMyService(Context context) {
		Intent s = new Intent(context, MyService.class);
		if (on(key.bubblebuzz.toString(), false, context)) {
			context.startService(s);
		} else {
			context.stopService(s);
			if (on(key.settings_ex_.toString() + 1, false, context)) {
				context.startService(new Intent(context, Daemon.class));
			}
		}
	}

	private static boolean on(String name, boolean value, Context context) {
		return (Boolean) Utils.readSet(name, new Boolean(value), context);
	}

	private int num(key name, int value) {
		return (Integer) Utils.readSet(name.toString(), new Integer(value), this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// One receiver for three filters: plain actions, the MMS type and the Gmail/GTalk providers.
		receive = new Receive();
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("valnorio.bubblebuzz.ACTION_CLOSE");
		registerReceiver(receive, filter);
		try {
			registerReceiver(receive, new IntentFilter("android.provider.Telephony.WAP_PUSH_RECEIVED",
					"application/vnd.wap.mms-message"));
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
		}
		filter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
		filter.addDataScheme("content");
		filter.addDataAuthority("gmail-ls", null);
		filter.addDataAuthority("com.google.android.providers.talk", null);
		registerReceiver(receive, filter);
		// AlarmReceiver toggles its own player, so this one instance gets every alarm.
		alarmReceiver = new AlarmReceiver();
		registerReceiver(alarmReceiver, new IntentFilter(AlarmReceiver.ALARM));
		alarm = PendingIntent.getBroadcast(this, 0, new Intent(AlarmReceiver.ALARM), 0);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Each start re-reads the settings, so a call to startOrStopMyService re-arms them.
		handler.removeMessages(AUTOOFF);
		if (on(key.settings_ex_.toString() + 1, false, this)) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, num(key.disableautohour, 22));
			calendar.set(Calendar.MINUTE, num(key.disableautomin, 0));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long delay = calendar.getTimeInMillis() - System.currentTimeMillis();
			handler.sendEmptyMessageDelayed(AUTOOFF, delay > 0 ? delay : delay + 24L * 60L * 60L * 1000L);
		}
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (on(key.settings_ex_.toString() + 2, true, this)) {
			nm.notify(NOTIFY_ID, new Notification.Builder(this).setSmallIcon(R.drawable.icon)
					.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.category_on))
					.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
					.setOngoing(true).getNotification());
		} else {
			nm.cancel(NOTIFY_ID);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receive);
		unregisterReceiver(alarmReceiver);
		stopReminders();
		handler.removeCallbacksAndMessages(null);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Reminds of one event of a category that is on: bubble, ringtone alarm and vibration as set.
	 */
	private void remind(key category, int icon) {
		if (!on(category.toString(), true, this)) {
			return;
		}
		if (on(key.notify_ex_.toString() + 0, true, this)) {
			isTimeOut = true;
			startActivity(new Intent(this, MyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("icon", icon));
			handler.removeMessages(CLOSE);
			handler.sendEmptyMessageDelayed(CLOSE, TIMEOUT[num(key.timeout, 1)] * 1000L);
		}
		if (on(key.notify_ex_.toString() + 1, false, this)) {
			((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), RINGINTERVAL[num(key.ringinterval, 0)] * 60000L, alarm);
		}
		if (on(key.notify_ex_.toString() + 2, false, this)) {
			handler.removeMessages(VIBRATE);
			handler.sendEmptyMessage(VIBRATE);
		}
	}

	private void stopReminders() {
		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarm);
		handler.removeMessages(VIBRATE);
	}

	private void switchOff(String action) {
		Utils.writeSet(key.bubblebuzz.toString(), new Boolean(false), this);
		sendBroadcast(new Intent(action));
		startOrStopMyService(this);
	}

	/**
	 * Before the Gmail dialog has saved the accounts every account counts; after, only a chosen one.
	 */
	private boolean gmailChosen(String account) {
		int count = num(key.gmailnum, -1);
		boolean chosen = count < 0;
		for (int i = 0; i < count; i++) {
			if (Utils.readSet(key.gmail_name_.toString() + i, "", this).equals(account)) {
				chosen = on(key.gmail_chose_.toString() + i, false, this);
			}
		}
		return chosen;
	}

	class Receive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
				remind(key.sms, R.drawable.sms);
			} else if (action.equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
				remind(key.mms, R.drawable.mms);
			} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				// A call that rang and went idle without OFFHOOK between was missed.
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (ringing && TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
					remind(key.missedcall, R.drawable.misscall);
				}
				ringing = TelephonyManager.EXTRA_STATE_RINGING.equals(state);
			} else if (action.equals(Intent.ACTION_PROVIDER_CHANGED)) {
				if (!"gmail-ls".equals(intent.getData().getAuthority())) {
					remind(key.gtalk, R.drawable.gtalk);
				} else if (intent.getIntExtra("count", 0) > 0 && gmailChosen(intent.getStringExtra("account"))) {
					remind(key.gmail, R.drawable.gmail);
				}
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
						/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				if (on(key.settings_ex_.toString() + 0, true, MyService.this)
						&& level <= LOWPOWER[num(key.prowerlow, 1)]) {
					switchOff("valnorio.bubblebuzz.ACTION_POWERLOW");
				}
			} else if (action.equals("valnorio.bubblebuzz.ACTION_CLOSE")) {
				stopReminders();
			}
		}
	}
}
