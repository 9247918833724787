/*
 * Stand-in for the Mobclix ad SDK, which is not rebuilt here: there is no ad server, so every
 * getAd() fails, and each listener hears onFailedLoad. Only the members the app calls.
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MobclixAdView extends View {
	/** Error code given to listeners: no ad server is reachable. */
	public static final int ERROR_NO_SERVER = -1;

	private final List<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();

	public MobclixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean addMobclixAdViewListener(MobclixAdViewListener listener) {
		return listeners.add(listener);
	}

	public void getAd() {
		for (MobclixAdViewListener listener : listeners) {
			listener.onFailedLoad(this, ERROR_NO_SERVER);
		}
	}
}
