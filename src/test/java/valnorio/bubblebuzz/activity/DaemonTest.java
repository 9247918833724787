/*
 * Tests Daemon by saving an auto-start time relative to now and starting the service; runDaemon
 * reports whether bubblebuzz was switched on and checks that Daemon stopped itself exactly in that
 * case. Daemon is expected to switch on only when auto on/off is set and the start time is the
 * current minute, then broadcast ACTION_AUTO_STATE and start MyService.
 */
package valnorio.bubblebuzz.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnorio.bubblebuzz.utils.Utils;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DaemonTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts Daemon with the start time shifted by the given minutes from now; true if it switched on. */
	private boolean runDaemon(boolean auto, int shiftMinutes) throws InterruptedException {
		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.SECOND) > 57) {
			Thread.sleep(3000); // keep clear of a minute change between here and Daemon
			now = Calendar.getInstance();
		}
		// A shift of 0 puts the start time at the current minute, 1 a minute ahead and -1 a minute
		// behind.
		now.add(Calendar.MINUTE, shiftMinutes);
		Utils.writeSet("settings_ex_1", auto, app);
		Utils.writeSet("bubblebuzz", false, app);
		Utils.writeSet("enableautohour", now.get(Calendar.HOUR_OF_DAY), app);
		Utils.writeSet("enableautomin", now.get(Calendar.MINUTE), app);
		Daemon daemon = Robolectric.buildService(Daemon.class).create().startCommand(0, 1).get();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		boolean on = (Boolean) Utils.readSet("bubblebuzz", false, app);
		// Daemon must stop itself when it switches on and stay running otherwise.
		assertEquals(on, shadowOf(daemon).isStoppedBySelf());
		return on;
	}

	@Test
	public void startTimeNowSwitchesOnAndStartsService() throws Exception {
		assertTrue(runDaemon(true, 0));
		assertEquals("valnorio.bubblebuzz.ACTION_AUTO_STATE",
				shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals(MyService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startTimeNotDueOrAutoOffDoesNothing() throws Exception {
		// One minute early, one minute late and auto on/off unset all leave the switch off.
		assertFalse(runDaemon(true, 1));
		assertFalse(runDaemon(true, -1));
		assertFalse(runDaemon(false, 0));
		// No broadcast was sent in any of the three runs above.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}
}
