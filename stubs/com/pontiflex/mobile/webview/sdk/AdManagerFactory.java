/*
 * Stand-in for the Pontiflex ad SDK, which is not rebuilt here. The manager keeps the registration
 * data it is given in the app's preferences, so a later launch sees it; there is no offer server,
 * so the two start calls only log that.
 */
package com.pontiflex.mobile.webview.sdk;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class AdManagerFactory {
	private static final String PREFIX = "pontiflex_";

	public static IAdManager createInstance(final Application application) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
		return new IAdManager() {
			public void setRegistrationData(Map<String, String> data) {
				SharedPreferences.Editor editor = prefs.edit();
				for (Map.Entry<String, String> entry : data.entrySet()) {
					editor.putString(PREFIX + entry.getKey(), entry.getValue());
				}
				editor.commit();
			}

			public void setRegistrationInterval(int launches) {
				prefs.edit().putInt(PREFIX + "interval", launches).commit();
			}

			public void setRegistrationMode(RegistrationMode mode) {
				prefs.edit().putString(PREFIX + "mode", mode.name()).commit();
			}

			public boolean hasValidRegistrationData() {
				return prefs.getString(PREFIX + "postal_code", null) != null
						&& prefs.getString(PREFIX + "country", null) != null;
			}

			public void startRegistrationActivity() {
				Log.i("Pontiflex", "no offer server here: registration not shown");
			}

			public void startMultiOfferActivity() {
				Log.i("Pontiflex", "no offer server here: offers not shown");
			}
		};
	}
}
