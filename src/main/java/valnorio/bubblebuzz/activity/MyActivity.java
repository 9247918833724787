package valnorio.bubblebuzz.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows a full-screen MySurfaceView that wakes the screen and is displayed without the lock screen
 * while visible. It blocks hardware keys and announces its close with a broadcast.
 */
public  class MyActivity extends Activity {
	private Intent intent;
	/**
	 * Static reference to the current instance, set in onCreate so other classes can reach it.
	 */
	public static Activity myActivity;

	private MySurfaceView mySurfaceView;
	private KeyguardManager.KeyguardLock keyguardLock;
	private static KeyguardManager keyguardManager;
	private PowerManager.WakeLock mWakelock;

	private void lock() {
		mWakelock.acquire();
	}

	private void unLock() {
		if (mWakelock.isHeld()) {
			mWakelock.release();
		}
	}

	public boolean disableKeyguard() {
		keyguardLock.disableKeyguard();
		return true;
	}

	public boolean reenableKeyguard() {
		keyguardLock.reenableKeyguard();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("KEYGUARD");
		// The bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, not
		// just keeps it on.
		mWakelock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
				(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP), "XYTEST");
		intent = new Intent();
		myActivity = this;
		// 设置全屏显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Starts MyService before the view is set, so the service runs whenever this screen is
		// shown.
		this.startService(new Intent(this, MyService.class));

		// 设置成我们自定义的view

		mySurfaceView = new MySurfaceView(this);
		setContentView(mySurfaceView);	
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Acquired on start and released on stop, so the screen stays on and the keyguard stays
		// off only while the activity is visible.
		lock();
		disableKeyguard();

	}

	@Override
	protected void onStop() {
		super.onStop();

		reenableKeyguard();
		// unLock checks isHeld first, so a stop without a matching acquire does not throw.
		unLock();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {

		// Consumes every long press so that nothing reaches the system.
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Back clears MyService.isTimeOut before closing, which separates a user dismissal
			// from a timeout.
			MyService.isTimeOut = false;
			finish();
			consumed = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		// These hardware keys are swallowed while the view is shown; all other keys go to the
		// default dispatch.
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
			consumed = true;
			break;
		default:
			consumed = super.dispatchKeyEvent(event);
			break;
		}
		return consumed;
	}

	protected void onDestroy() {
		super.onDestroy();
		// Sends ACTION_CLOSE on each destroy, whether the screen closed through Back or any other
		// way.
		intent.setAction("valnorio.bubblebuzz.ACTION_CLOSE");
		sendBroadcast(intent);
		mySurfaceView = null;
	}
}
