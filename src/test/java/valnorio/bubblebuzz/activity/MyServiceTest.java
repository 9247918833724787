/*
 * Drives the background service through broadcasts that Robolectric delivers on the main looper,
 * then checks what the service starts, schedules, stores and shows. setUp launches MainActivity,
 * whose first run starts the service. It then builds that service from the captured start intent
 * and clears the recorded starts, so each test sees only its own. Helpers write settings through
 * Utils on the shared application and send a broadcast, then idle the looper so receivers run.
 * They read the next started activity's "icon" extra to tell whether a bubble opened and which
 * one.
 */
package valnorio.bubblebuzz.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;

import valnorio.bubblebuzz.utils.Utils;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	/**
	 * The text-message action is sent as a bare broadcast with no message content, so only the
	 * event's arrival is tested.
	 */
	private static final String SMS = "android.provider.Telephony.SMS_RECEIVED";
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;
	private ServiceController<MyService> service;

	@Before
	public void setUp() {
		// A first run writes the defaults with the switch on, which starts the service.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyService.class.getName(), started.getComponent().getClassName());
		// Runs onStartCommand with flags 0 and start id 1; tests later call it again with ids 2
		// and 3 so the service rereads changed settings.
		service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
		// Clearing the starts made during setUp keeps getNextStartedService and
		// getNextStartedActivity limited to what each test causes.
		shadowOf(app).clearStartedServices();
		shadowOf(app).clearNextStartedActivities();
	}

	private void set(String name, Object value) {
		Utils.writeSet(name, value, app);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling the main looper runs the receivers before the
		// test asserts.
		shadowOf(getMainLooper()).idle();
	}

	private void idle(Duration duration) {
		shadowOf(getMainLooper()).idleFor(duration);
	}

	private void phone(String state) {
		send(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state));
	}

	private void gmail(String account, int count) {
		send(new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://gmail-ls/unread/^i"))
				.putExtra("account", account).putExtra("count", count));
	}

	private void battery(int level) {
		// With scale 200, a level of 22 is 11 %, 20 is 10 % and 0 is 0 %, which are the figures
		// the battery test compares with its threshold.
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 200));
	}

	/**
	 * Each call consumes one started intent; it returns 0 when nothing was started, so 0 means no
	 * bubble opened.
	 */
	private int icon() {
		Intent bubble = shadowOf(app).getNextStartedActivity();
		return bubble == null ? 0 : bubble.getIntExtra("icon", 0);
	}

	private boolean isOn() {
		return (Boolean) Utils.readSet("bubblebuzz", false, app);
	}

	private String lastStartedService() {
		List<Intent> all = shadowOf(app).getAllStartedServices();
		return all.get(all.size() - 1).getComponent().getClassName();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void notificationStandsWhileRunningAndSwitchStopsService() {
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The service posts this notification on start; it must be ongoing and must open
		// MainActivity when tapped.
		Notification n = nm.getAllNotifications().get(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		set("settings_ex_2", false);
		// A new start command with settings_ex_2 off must cancel the notification; turning it back
		// on and starting again reposts it before the switch is tested.
		service.startCommand(0, 2);
		assertEquals(0, nm.size());
		set("settings_ex_2", true);
		service.startCommand(0, 3);
		main.findViewById(R.id.button_switch).performClick();
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The switch must stop the service without starting it again.
		assertNull(shadowOf(app).getNextStartedService());
		service.destroy();
		assertEquals(0, nm.size());
		// After destroy, an SMS opens no bubble, so the service's receivers go away with it.
		send(new Intent(SMS));
		assertEquals(0, icon());
	}

	@Test
	public void smsOpensBubbleRingsAndVibratesUntilBubbleCloses() {
		set("notify_ex_1", true);
		set("notify_ex_2", true);
		set("ringinterval", 2);
		send(new Intent(SMS));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MyActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(R.drawable.sms, intent.getIntExtra("icon", 0));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// ringinterval holds an index: with 2 stored, the ring alarm repeats every 5 minutes.
		assertEquals(5 * 60000L, alarm.interval);
		Intent ring = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.ALARM, ring.getAction());
		// Exactly one registered receiver must match the alarm's action, so firing the alarm
		// reaches it.
		assertEquals(1, shadowOf(app).getReceiversForIntent(ring).size());
		// a stored tone that is gone plays nothing and does not crash
		set("ringtones", "/gone.ogg");
		send(ring);
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		// Vibration lasts 2 seconds and repeats each minute: idling 2 s stops it, and 58 s more
		// (60 s after it began) starts it again.
		assertTrue(vibrator.isVibrating());
		idle(Duration.ofSeconds(2));
		assertFalse(vibrator.isVibrating());
		idle(Duration.ofSeconds(58));
		assertTrue(vibrator.isVibrating());
		// The bubble screen's onDestroy sends ACTION_CLOSE.
		ActivityController<MyActivity> bubble = Robolectric.buildActivity(MyActivity.class, intent).setup();
		bubble.destroy();
		idle(Duration.ofSeconds(2));
		// Closing the bubble cancels the repeating alarm, and 5 more minutes pass with no new
		// vibration.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		idle(Duration.ofMinutes(5));
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void bubbleClosesItselfAfterItsTime() {
		send(new Intent(SMS));
		MyActivity bubble = Robolectric.buildActivity(MyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// With the default timeout the bubble is still open after 29 s and starts finishing at 30
		// s.
		idle(Duration.ofSeconds(29));
		assertFalse(bubble.isFinishing());
		idle(Duration.ofSeconds(1));
		assertTrue(bubble.isFinishing());
	}

	@Test
	public void eachEventOpensItsIcon() {
		Intent mms = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
		send(mms.setType("application/vnd.wap.mms-message"));
		assertEquals(R.drawable.mms, icon());
		phone("RINGING");
		// A call that goes from RINGING straight to IDLE counts as missed.
		phone("IDLE");
		assertEquals(R.drawable.misscall, icon());
		send(new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.google.android.providers.talk/messages")));
		assertEquals(R.drawable.gtalk, icon());
		// Before the Gmail dialog saved accounts, every account counts.
		gmail("a@example.com", 1);
		assertEquals(R.drawable.gmail, icon());
	}

	@Test
	public void categoryOffAnsweredCallAndUnchosenGmailDoNothing() {
		set("sms", false);
		send(new Intent(SMS));
		phone("RINGING");
		// OFFHOOK between RINGING and IDLE marks the call as answered, so no missed-call bubble
		// opens.
		phone("OFFHOOK");
		phone("IDLE");
		set("gmailnum", 2);
		set("gmail_name_0", "a@example.com");
		set("gmail_chose_0", false);
		set("gmail_name_1", "b@example.com");
		set("gmail_chose_1", true);
		gmail("a@example.com", 3);
		// Neither the unchosen account with 3 unread nor the chosen one with 0 opens a bubble;
		// icon() then covers every event since the SMS was sent.
		gmail("b@example.com", 0);
		assertEquals(0, icon());
		gmail("b@example.com", 1);
		assertEquals(R.drawable.gmail, icon());
	}

	@Test
	public void lowBatterySwitchesOffAtThreshold() {
		// prowerlow 1 is 10 %.
		battery(22);
		assertTrue(isOn());
		set("settings_ex_0", false);
		battery(0);
		// With settings_ex_0 off, even 0 % leaves the switch on.
		assertTrue(isOn());
		set("settings_ex_0", true);
		battery(20);
		// 20 of 200 is exactly 10 %, and reaching the threshold turns the switch off.
		assertFalse(isOn());
		Button button = (Button) main.findViewById(R.id.button_switch);
		assertEquals(main.getString(R.string.category_off), button.getText().toString());
		// Switching off from the service also relabels the running MainActivity's button and stops
		// the service.
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void autoOffAtItsTimeSwitchesOffAndStartsDaemon() {
		Calendar at = Calendar.getInstance();
		// The auto-off time is set two minutes ahead, so the switch is still on after 59 s and off
		// after 2 more minutes.
		at.add(Calendar.MINUTE, 2);
		set("settings_ex_1", true);
		set("disableautohour", at.get(Calendar.HOUR_OF_DAY));
		set("disableautomin", at.get(Calendar.MINUTE));
		// A new start command makes the service read the auto-off time just stored.
		service.startCommand(0, 2);
		idle(Duration.ofSeconds(59));
		assertTrue(isOn());
		idle(Duration.ofMinutes(2));
		assertFalse(isOn());
		Button button = (Button) main.findViewById(R.id.button_switch);
		assertEquals(main.getString(R.string.category_off), button.getText().toString());
		// After the auto-off the last started service is Daemon, not MyService.
		assertEquals(Daemon.class.getName(), lastStartedService());
	}

	@Test
	public void bootStartsServiceOrDaemon() {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(MyService.class.getName(), lastStartedService());
		set("bubblebuzz", false);
		set("settings_ex_1", true);
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// At boot the service starts if the switch is on; with the switch off but settings_ex_1
		// on, Daemon starts instead.
		assertEquals(Daemon.class.getName(), lastStartedService());
	}
}
