package com.evsavex.sanitarium.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs in to the games service and keeps its api client. The listener hears of each sign-in's
 * success or failure.
 */
public final class GameHelper {
	public interface GameHelperListener {
		public void onSignInFailed();
		public void onSignInSucceeded();
	}

	// Request code of the screen that resolves a sign-in problem
	public static final int RC_RESOLVE = 9001;
	private final String DEBUG_TAG = "GameHelper";

	private GoogleApiClient apiClient;
	private GameHelperListener listener;
	private boolean debugLog;
	private int maxAutoSignInAttempts;
	private int autoSignInAttempts;
	private boolean signedOut;

	/**
	 * clientsToUse names the services to sign in to; the games service (1) is the only one here.
	 */
	public GameHelper(Activity activity, int clientsToUse) {
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	public void setMaxAutoSignInAttempts(int max) {
		maxAutoSignInAttempts = max;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
		apiClient = new GoogleApiClient();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public boolean isSignedIn() {
		return apiClient.isConnected();
	}

	/**
	 * True after signOut() until the next sign-in.
	 */
	public boolean isSignedOut() {
		return signedOut;
	}

	public void beginUserInitiatedSignIn() {
		connect();
	}

	public void signOut() {
		apiClient.disconnect();
		signedOut = true;
		debugLog("Signed out.");
	}

	public void onStart(Activity activity) {
		// Signs in by itself only while the automatic attempts stay under the maximum.
		if (autoSignInAttempts < maxAutoSignInAttempts) {
			autoSignInAttempts++;
			connect();
		}
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Only the answer of the sign-in resolution screen concerns the helper.
		if (requestCode == RC_RESOLVE) {
			if (responseCode == Activity.RESULT_OK) {
				connect();
			} else {
				debugLog("Sign-in resolution cancelled.");
				listener.onSignInFailed();
			}
		}
	}

	private void connect() {
		apiClient.connect();
		if (apiClient.isConnected()) {
			signedOut = false;
			debugLog("Sign-in succeeded.");
			listener.onSignInSucceeded();
		} else {
			debugLog("Sign-in failed.");
			listener.onSignInFailed();
		}
	}

	private void debugLog(String message) {
		if (debugLog) {
			Log.d(DEBUG_TAG, message);
		}
	}
}
