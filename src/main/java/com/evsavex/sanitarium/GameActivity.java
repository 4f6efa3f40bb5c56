/*
 * Shows the MAIN_FILE and PATCH_FILE intent extras in one text view, and forwards each lifecycle
 * step and each activity result to the three social services in a fixed order.
 */
package com.evsavex.sanitarium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evsavex.sanitarium.social.FacebookManager;
import com.evsavex.sanitarium.social.SocialActivityInterface;
import com.evsavex.sanitarium.social.SocialManager;
import com.evsavex.sanitarium.social.TwitterManager;

/**
 * The game's screen. The engine stands outside the project: this screen shows the data files it was
 * started with and forwards its lifecycle to the social services.
 */
public class GameActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// A missing extra appears as "null" through string concatenation.
		text.setText("MAIN_FILE: " + getIntent().getStringExtra("MAIN_FILE")
				+ "\nPATCH_FILE: " + getIntent().getStringExtra("PATCH_FILE"));
		setContentView(text);
	}

	/**
	 * The array is rebuilt and getInstance is called on every forward.
	 */
	private SocialActivityInterface[] socialServices() {
		return new SocialActivityInterface[] { SocialManager.getInstance(this), FacebookManager.getInstance(this),
				TwitterManager.getInstance(this) };
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (SocialActivityInterface service : socialServices()) {
			// On start and resume the framework call comes first. On stop and pause the services
			// go first, so they act while the activity is still in the earlier state.
			service.onStart();
		}
	}

	@Override
	protected void onStop() {
		for (SocialActivityInterface service : socialServices()) {
			service.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (SocialActivityInterface service : socialServices()) {
			service.onResume();
		}
	}

	@Override
	protected void onPause() {
		for (SocialActivityInterface service : socialServices()) {
			service.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (SocialActivityInterface service : socialServices()) {
			// Every service gets every result, whatever the request code, and has to filter it
			// itself.
			service.onActivityResult(requestCode, resultCode, data);
		}
	}
}
