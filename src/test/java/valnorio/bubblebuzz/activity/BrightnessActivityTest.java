/*
 * Tests BrightnessActivity reached from the notification tab: open() sets the system brightness to
 * 128, taps that row and builds the activity from the intent it started. drag plays a whole seek
 * bar gesture and returns any low-brightness dialog, and press answers it and checks that the
 * system setting, the stored setting and the bar all hold the expected value. A drop to 30 raises
 * no dialog, but below 30 it asks; Undo and Cancel restore 30, while the neutral button keeps 10.
 */
package valnorio.bubblebuzz.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import valnorio.bubblebuzz.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class BrightnessActivityTest {
	BrightnessActivity act;
	SeekBar bar;

	@Before
	public void open() {
		NotificationActivity n = NotificationActivityTest.open();
		Settings.System.putInt(n.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		NotificationActivityTest.tap(n, 0, 2);
		act = Robolectric.buildActivity(BrightnessActivity.class, shadowOf(n).getNextStartedActivity()).setup().get();
		bar = (SeekBar) act.findViewById(R.id.br_seekBar);
	}

	// A drag to p; the low-brightness dialog, if any
	AlertDialog drag(int p) {
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// Cleared first so a drag that raises no dialog returns null.
		ShadowAlertDialog.reset();
		l.onStartTrackingTouch(bar);
		bar.setProgress(p);
		l.onStopTrackingTouch(bar);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(AlertDialog d, int button, int kept) {
		// 0 means cancel the dialog instead of pressing a button.
		if (button == 0)
			d.cancel();
		else
			d.getButton(button).performClick();
		// Runs posted work so the dialog's effect is in place before the checks.
		shadowOf(getMainLooper()).idle();
		assertEquals(kept, Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		assertEquals(kept, Utils.readSet("settings_bringhtness", -1, act));
		assertEquals(kept, bar.getProgress());
	}

	@Test
	public void opensWithPercentAndBarWritesSetting() {
		TextView t = (TextView) act.findViewById(R.id.ba_title);
		assertEquals("Brightness 50%", t.getText().toString());
		assertNull(drag(200));
		assertEquals(200, Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		assertEquals(200, Utils.readSet("settings_bringhtness", -1, act));
		assertEquals("Brightness 78%", t.getText().toString());
	}

	@Test
	public void dropBelow30AsksAndUndoCancelRestore() {
		assertNull(drag(30));
		press(drag(29), AlertDialog.BUTTON_NEGATIVE, 30);
		press(drag(20), 0, 30);
		press(drag(10), AlertDialog.BUTTON_NEUTRAL, 10);
	}
}
