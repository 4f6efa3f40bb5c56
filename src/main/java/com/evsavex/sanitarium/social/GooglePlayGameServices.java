/*
 * Connects the game's social calls to Google Play Games through a GameHelper and keeps the local
 * Achievements store in step with the server. Every unlock is recorded locally, and it goes to the
 * server at once only when signed in. After each successful sign-in, pushAchievements loads the
 * server's achievement list, sends every locally flagged id and then clears those flags. Calls
 * that need the API client are skipped while signed out.
 */
package com.evsavex.sanitarium.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;

public final class GooglePlayGameServices implements SocialInterface, SocialActivityInterface, GameHelper.GameHelperListener {
	private final String DEBUG_TAG = "GPGS";
	/**
	 * The achievements and leaderboards screens both use this request code, and their results
	 * reach the helper through onActivityResult.
	 */
	private final int REQUEST_ACHIEVEMENTS = 4096;

	private Activity activity;
	private GameHelper gameHelper;

	public GooglePlayGameServices(Activity activity) {
		this.activity = activity;
		gameHelper = new GameHelper(activity, 1);
		gameHelper.enableDebugLog(true);
		// With zero automatic attempts allowed, sign-in is expected to start from connect.
		gameHelper.setMaxAutoSignInAttempts(0);
		// setup registers this object as the listener, so sign-in results arrive in
		// onSignInSucceeded and onSignInFailed.
		gameHelper.setup(this);
	}

	public void pushAchievements() {
		// Passing false asks for possibly cached data rather than forcing a reload.
		PendingResult<LoadAchievementsResult> result = Games.Achievements.load(gameHelper.getApiClient(), false);
		result.setResultCallback(new ResultCallback<LoadAchievementsResult>() {
			@Override
			public void onResult(LoadAchievementsResult achievementsResult) {
				// check result
				if ((achievementsResult != null) && (achievementsResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)) {
					if (achievementsResult.getAchievements() != null) {
						AchievementBuffer buffer = achievementsResult.getAchievements();
						for (Achievement achievement : buffer) {
							String id = achievement.getAchievementId();
							// Only ids the server returns are visited, so a local flag for any
							// other id stays set. Each visited flag is cleared whether or not it
							// was set.
							if (Achievements.getInstance(activity).isUnlocked(id)) {
								Games.Achievements.unlock(gameHelper.getApiClient(), id);
							}
							Achievements.getInstance(activity).unlock(id, false);
						}
						// Closing releases the buffer's data once iteration is done.
						buffer.close();
					}
				}
			}
		});
	}

	@Override
	public void postAchievement(String id) {
		if (gameHelper.isSignedIn()) {
			Games.Achievements.unlock(gameHelper.getApiClient(), id);
		}
		Achievements.getInstance(activity).unlock(id, true);
	}

	@Override
	public boolean postScore(String id, int score) {
		// True means the score was handed to the client while signed in, not that the server
		// accepted it.
		boolean success = false;

		if (gameHelper.isSignedIn()) {
			Games.Leaderboards.submitScore(gameHelper.getApiClient(), id, score);
			success = true;
		}

		return success;
	}

	@Override
	public void showAchievements() {
		if (gameHelper.isSignedIn()) {
			activity.startActivityForResult(Games.Achievements.getAchievementsIntent(gameHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
		}
	}

	@Override
	public void showLeaderboards() {
		if (gameHelper.isSignedIn()) {
			activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(gameHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
		}
	}

	@Override
	public void showDashboard() {
	}

	@Override
	public boolean isSignedIn() {
		return gameHelper.isSignedIn();
	}

	@Override
	public void connect() {
		// The push follows in onSignInSucceeded, once the client is connected.
		gameHelper.beginUserInitiatedSignIn();
	}

	@Override
	public void disconnect() {
		gameHelper.signOut();
	}

	@Override
	public boolean isSignedOut() {
		return gameHelper.isSignedOut();
	}

	@Override
	public void onSignInFailed() {
		Log.e(DEBUG_TAG, "onSignInFailed");
	}

	@Override
	public void onSignInSucceeded() {
		Log.i(DEBUG_TAG, "onSignInSucceeded");
		pushAchievements();
	}

	@Override
	public void onStart() {
		gameHelper.onStart(activity);
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		gameHelper.onActivityResult(requestCode, resultCode, data);
	}
}
