/*
 * Stand-in for the Pontiflex ad SDK's manager, which is not rebuilt here: only the members the
 * app calls. AdManagerFactory makes the one implementation.
 */
package com.pontiflex.mobile.webview.sdk;

import java.util.Map;

public interface IAdManager {
	enum RegistrationMode {
		RegistrationAfterIntervalInLaunches
	}

	void setRegistrationData(Map<String, String> data);

	void setRegistrationInterval(int launches);

	void setRegistrationMode(RegistrationMode mode);

	boolean hasValidRegistrationData();

	void startRegistrationActivity();

	void startMultiOfferActivity();
}
