/*
 * Builds MainActivity from a launcher intent, lets three seconds of main looper time pass, then
 * prints the switch label, each tab's label and target activity and whether the image ad is
 * visible. It then gives the tab bar real indicator views, lays out the decor view and writes it
 * to a PNG. GraphicsMode NATIVE makes the drawing produce real pixels.
 */
package valnorio.bubblebuzz.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher does, prints what the main screen shows and saves a screenshot to
 * target/main-screen.png. Run: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Delayed messages due within three seconds run before the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TabHost tabHost = main.getTabHost();
		System.out.println("Switch: " + ((Button) main.findViewById(R.id.button_switch)).getText());
		// Robolectric's TabHost only records the tabs, so the bar gets their indicators here, as
		// the real TabHost would add them.
		for (int i = 0; i < 3; i++) {
			tabHost.setCurrentTab(i);
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabHost).getCurrentTabSpec());
			System.out.println("Tab " + (i + 1) + ": " + spec.getIndicatorLabel() + " -> "
					+ spec.getContentAsIntent().getComponent().getShortClassName());
			TextView tab = new TextView(main);
			tab.setText(spec.getIndicatorLabel());
			tab.setCompoundDrawablesWithIntrinsicBounds(null, spec.getIndicatorIcon(), null, null);
			tab.setGravity(android.view.Gravity.CENTER);
			// Width 0 with weight 1 splits the bar evenly among the three tabs.
			tabHost.getTabWidget().addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		tabHost.setCurrentTab(0);
		// Host and widget are both set to tab 0 before onClickTab runs, so it sees the first tab
		// selected.
		tabHost.getTabWidget().setCurrentTab(0);
		main.onClickTab();
		System.out.println("Image ad shown: " + (main.findViewById(R.id.timerad).getVisibility() == View.VISIBLE));
		View screen = main.getWindow().getDecorView();
		// Measured at the decor view's current size with EXACTLY, then laid out, so the indicator
		// views added above get sizes before drawing.
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, screen.getWidth(), screen.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, which is the project root when
		// run through mvn.
		File png = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Closing the stream finishes writing the file before its path is printed.
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
