package valnorio.bubblebuzz.activity;

import android.app.Activity;

// PLACEHOLDER to compile; replaced by issue 5's class.
public class SettingsActivity extends Activity {
}
