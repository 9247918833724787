/*
 * Opens the bubble screen with an "icon" extra, takes its surface view from the content frame and
 * renders single frames into a bitmap to check colour, icon and motion. Robolectric's holder never
 * reports a surface itself, so open() calls the registered callbacks by hand. idle() advances the
 * main looper clock, which runs the view's posted work. Native graphics mode lets drawn pixels be
 * read back.
 */
package valnorio.bubblebuzz.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import valnorio.bubblebuzz.utils.Utils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MySurfaceViewTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<MyActivity> c;
	MySurfaceView v;

	void open(int icon) {
		c = Robolectric.buildActivity(MyActivity.class, new Intent(app, MyActivity.class).putExtra("icon", icon)).setup();
		// The surface view is the first child of the activity's content frame.
		v = (MySurfaceView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
		surface(true);
	}

	// Robolectric's holder announces no surface: the test does, as Android does when the window shows or goes.
	void surface(boolean created) {
		for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks())
			if (created) cb.surfaceCreated(v.getHolder()); else cb.surfaceDestroyed(v.getHolder());
		// idle(0) runs anything the callbacks posted for now without advancing the clock.
		idle(0);
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// Pixel of a drawn frame at dx right of the bubble centre; dx < 0 gives the top left corner.
	int pixel(float dx) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.drawFrame(new Canvas(b));
		// v.x and v.y are the bubble centre; pixel (0,0) lies outside the bubble, so it shows the
		// background.
		return dx < 0 ? b.getPixel(0, 0) : b.getPixel((int) (v.x + dx), (int) v.y);
	}

	@Test
	public void bubbleShowsAndBackCloses() {
		Robolectric.buildActivity(MainActivity.class).setup();
		open(R.drawable.sms);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// By default the ring at 0.8 of the radius is green, the background is black, and the
		// centre pixel equals the sms drawable's pixel at (8,8).
		assertEquals(Color.GREEN, pixel(v.r * 0.8f));
		assertEquals(Color.BLACK, pixel(-1));
		assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.sms).getPixel(8, 8), pixel(0));
		MyService.isTimeOut = true;
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(c.get().isFinishing());
		// isTimeOut is set true first so that the back key's reset to false is visible.
		assertFalse(MyService.isTimeOut);
		// a second bubble opened before this one stops keeps its own wake lock
		Robolectric.buildActivity(MyActivity.class).setup();
		// Stopping the first bubble releases its own wake lock, while the newer bubble's lock
		// stays held.
		c.pause().stop();
		assertFalse(lock.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		surface(false);
		c.destroy();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("valnorio.bubblebuzz.ACTION_CLOSE", sent.get(sent.size() - 1).getAction());
		float x = v.x;
		idle(10000);
		// Once the surface and the activity are gone, the bubble stops moving: 10 s of idling
		// leaves x unchanged.
		assertEquals(x, v.x, 0);
	}

	@Test
	public void storedColourIsDrawn() {
		Utils.writeSet(Utils.key.color.toString(), new Integer(2), app);
		open(0);
		// With colour index 2 and no icon (extra 0), the centre is drawn blue.
		assertEquals(Color.BLUE, pixel(0));
	}

	@Test
	public void bubbleMovesEachInterval() {
		Utils.writeSet(Utils.key.bubblemove.toString(), new Integer(3), app);
		open(0);
		float x = v.x, y = v.y;
		// With bubblemove 3 the bubble moves every 5 s: x is unchanged at 4999 ms, and both
		// coordinates have changed at 5000 ms.
		idle(4999);
		assertEquals(x, v.x, 0);
		idle(1);
		assertTrue(x != v.x && y != v.y);
		// With no icon, the centre shows the default green.
		assertEquals(Color.GREEN, pixel(0));
	}
}
