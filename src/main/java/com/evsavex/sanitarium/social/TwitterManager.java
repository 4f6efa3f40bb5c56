/*
 * Holds one lazily created instance that reads the Twitter switch from game properties once, at
 * construction. The lifecycle hooks check that switch but do nothing either way.
 */
package com.evsavex.sanitarium.social;

import android.app.Activity;
import android.content.Intent;

import com.evsavex.sanitarium.util.GameProperties;

public final class TwitterManager implements SocialActivityInterface {
	private static TwitterManager instance = null;

	private Activity activity;
	private boolean enabled;

	private TwitterManager(Activity activity) {
		this.activity = activity;
		GameProperties properties = GameProperties.getInstance(activity);
		// A missing property or an unloaded properties file gives false.
		enabled = properties.getBooleanProperty(GameProperties.TWITTER_ENABLED);
		
		if (enabled) {

		}
	}

	/**
	 * Only the activity passed on the first call is stored.
	 */
	public static TwitterManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new TwitterManager(activity);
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
