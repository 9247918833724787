/*
 * Stand-in for the Mobclix 320x50 banner view, which is not rebuilt here (see MobclixAdView).
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class MobclixMMABannerXLAdView extends MobclixAdView {
	public MobclixMMABannerXLAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
