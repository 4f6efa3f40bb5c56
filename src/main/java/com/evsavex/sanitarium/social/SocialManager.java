/*
 * Chooses one social backend from the game properties and forwards every social and lifecycle call
 * to it, doing nothing when there is none. Only a Google build with social enabled gets a backend;
 * Amazon builds, unknown builds and disabled social leave it null. A single lazily created
 * instance keeps the choice made from the first activity passed in.
 */
package com.evsavex.sanitarium.social;

import android.app.Activity;
import android.content.Intent;

import com.evsavex.sanitarium.util.GameProperties;

public final class SocialManager implements SocialInterface, SocialActivityInterface {
	public enum SocialType { GPGS, AGC, Unknown };

	private static SocialManager instance = null;

	private SocialInterface socialInterface;

	private SocialManager(Activity activity) {
		GameProperties properties = GameProperties.getInstance(activity);
		boolean enabled = properties.getBooleanProperty(GameProperties.SOCIAL_ENABLED);
		String build = properties.getProperty(GameProperties.BUILD_TYPE);

		SocialType type;
		// Build names are compared ignoring case; a missing property gives null, which
		// equalsIgnoreCase rejects, so the type becomes Unknown.
		if (GameProperties.BUILD_AMAZON.equalsIgnoreCase(build)) {
			type = SocialType.AGC;
		} else {
			if (GameProperties.BUILD_GOOGLE.equalsIgnoreCase(build)) {
				type = SocialType.GPGS;
			} else {
				type = SocialType.Unknown;
			}
		}

		if (enabled) {
			switch (type) {
			// AGC gets no backend here, so Amazon builds behave as if social were off.
			case AGC:
				socialInterface = null;
				break;
			case GPGS:
				socialInterface = new GooglePlayGameServices(activity);
				break;
			default:
				socialInterface = null;
				break;
			}
		} else {
			socialInterface = null;
		}
	}

	public static SocialManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new SocialManager(activity);
		}
		return instance;
	}

	/**
	 * True only when a backend was built, that is social enabled on a Google build.
	 */
	public boolean isEnabled() {
		return (socialInterface != null);
	}

	@Override
	public void connect() {
		if (socialInterface != null) {
			socialInterface.connect();
		}
	}

	@Override
	public void disconnect() {
		if (socialInterface != null) {
			socialInterface.disconnect();
		}
	}

	@Override
	public void postAchievement(String id) {
		if (socialInterface != null) {
			socialInterface.postAchievement(id);
		}
	}

	/**
	 * Returns false when there is no backend, otherwise whatever the backend reports.
	 */
	@Override
	public boolean postScore(String id, int score) {
		boolean success = false;

		if (socialInterface != null) {
			success = socialInterface.postScore(id, score);
		}

		return success;
	}

	@Override
	public void showAchievements() {
		if (socialInterface != null) {
			socialInterface.showAchievements();
		}
	}

	@Override
	public void showLeaderboards() {
		if (socialInterface != null) {
			socialInterface.showLeaderboards();
		}
	}

	@Override
	public void showDashboard() {
		if (socialInterface != null) {
			socialInterface.showDashboard();
		}
	}

	@Override
	public boolean isSignedIn() {
		boolean success = false;

		if (socialInterface != null) {
			success = socialInterface.isSignedIn();
		}

		return success;
	}

	/**
	 * With no backend, both isSignedIn and isSignedOut return false, so the two are not always
	 * opposites.
	 */
	@Override
	public boolean isSignedOut() {
		boolean success = false;

		if (socialInterface != null) {
			success = socialInterface.isSignedOut();
		}

		return success;
	}

	/**
	 * Any backend assigned here must also implement SocialActivityInterface, as
	 * GooglePlayGameServices does, because every lifecycle call casts it.
	 */
	@Override
	public void onStart() {
		if (socialInterface != null) {
			((SocialActivityInterface) socialInterface).onStart();
		}
	}

	@Override
	public void onStop() {
		if (socialInterface != null) {
			((SocialActivityInterface) socialInterface).onStop();
		}
	}

	@Override
	public void onResume() {
		if (socialInterface != null) {
			((SocialActivityInterface) socialInterface).onResume();
		}
	}

	@Override
	public void onPause() {
		if (socialInterface != null) {
			((SocialActivityInterface) socialInterface).onPause();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (socialInterface != null) {
			((SocialActivityInterface) socialInterface).onActivityResult(requestCode, resultCode, data);
		}
	}
}
