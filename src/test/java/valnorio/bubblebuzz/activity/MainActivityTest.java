/*
 * Launches the main screen under Robolectric and checks three things. A first run stores default
 * settings. The switch button flips the stored "bubblebuzz" flag and its label, and broadcasts a
 * server-state action. A second launch reads the stored flag back instead of writing the defaults
 * again.
 */
package valnorio.bubblebuzz.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnorio.bubblebuzz.utils.Utils;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void firstRunWritesDefaultsAndSwitchFlips() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each read's default is the opposite of the expected value, so the assertion passes only
		// if a value was really stored.
		assertEquals(true, Utils.readSet("bubblebuzz", false, main));
		assertEquals(22, Utils.readSet("disableautohour", 0, main));
		Button button = (Button) main.findViewById(R.id.button_switch);
		assertEquals(main.getString(R.string.category_on), button.getText().toString());
		// Earlier broadcasts are cleared so that the last recorded intent is the one sent by the
		// click.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		button.performClick();
		assertEquals(false, Utils.readSet("bubblebuzz", true, main));
		assertEquals(main.getString(R.string.category_off), button.getText().toString());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("valnorio.bubblebuzz.ACTION_SERVER_STATE", sent.get(sent.size() - 1).getAction());
		// A second launch finds the settings file and keeps the switch off.
		main.finish();
		// The label can read "off" only if the new activity picks up the stored false rather than
		// a fresh default of true.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.category_off),
				((Button) main.findViewById(R.id.button_switch)).getText().toString());
	}
}
