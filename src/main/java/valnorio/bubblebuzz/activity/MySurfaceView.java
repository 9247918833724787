package valnorio.bubblebuzz.activity;

import android.content.Context;
import android.view.SurfaceView;

// PLACEHOLDER to compile; replaced by issue 4's class.
public class MySurfaceView extends SurfaceView {
	public MySurfaceView(Context context) {
		super(context);
	}
}
