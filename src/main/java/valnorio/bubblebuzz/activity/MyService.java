package valnorio.bubblebuzz.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER to compile; replaced by issue 3's class.
public class MyService extends Service {
	public static boolean isTimeOut;

	public static void startOrStopMyService(Context context) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
