/*
 * Holds one lazily created instance that reads the Facebook switch from game properties once, at
 * construction, and when it is on activates app-event logging for the application. The lifecycle
 * hooks check the same switch but do nothing else.
 */
package com.evsavex.sanitarium.social;

import android.app.Activity;
import android.content.Intent;

import com.evsavex.sanitarium.util.GameProperties;
import com.facebook.appevents.AppEventsLogger;

public final class FacebookManager implements SocialActivityInterface {
	private static FacebookManager instance = null;

	private Activity activity;
	private boolean enabled;

	private FacebookManager(Activity activity) {
		this.activity = activity;
		GameProperties properties = GameProperties.getInstance(activity);
		// A missing property or an unloaded properties file gives false, which leaves the manager
		// inert.
		enabled = properties.getBooleanProperty(GameProperties.FACEBOOK_ENABLED);
		
		if (enabled) {
			AppEventsLogger.activateApp(activity.getApplication());

		}
	}

	/**
	 * Only the activity passed on the first call is kept; later arguments are ignored.
	 */
	public static FacebookManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new FacebookManager(activity);
		}
		return instance;
	}

	@Override
	public void onStart() {
		if (enabled) {

		}
	}

	@Override
	public void onStop() {
		if (enabled) {

		}
	}

	@Override
	public void onResume() {
		if (enabled) {

		}
	}

	@Override
	public void onPause() {
		if (enabled) {

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (enabled) {

		}
	}
}
