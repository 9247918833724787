/*
 * Stand-in for the Mobclix ad listener, which is not rebuilt here: the seven methods the app
 * implements.
 */
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
	String query();

	String keywords();

	void onSuccessfulLoad(MobclixAdView view);

	void onFailedLoad(MobclixAdView view, int errorCode);

	void onCustomAdTouchThrough(MobclixAdView adView, String string);

	boolean onOpenAllocationLoad(MobclixAdView adView, int openAllocationCode);

	void onAdClick(MobclixAdView adView);
}
