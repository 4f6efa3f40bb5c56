package com.evsavex.sanitarium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evsavex.sanitarium.social.FacebookManager;
import com.evsavex.sanitarium.social.SocialManager;
import com.evsavex.sanitarium.social.TwitterManager;

/**
 * The game's screen. The engine stands outside the project: this screen shows the data files it was
 * started with and forwards its lifecycle to the social managers.
 */
public class GameActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("MAIN_FILE: " + getIntent().getStringExtra("MAIN_FILE")
				+ "\nPATCH_FILE: " + getIntent().getStringExtra("PATCH_FILE"));
		setContentView(text);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SocialManager.getInstance(this).onStart();
		FacebookManager.getInstance(this).onStart();
		TwitterManager.getInstance(this).onStart();
	}

	@Override
	protected void onStop() {
		SocialManager.getInstance(this).onStop();
		FacebookManager.getInstance(this).onStop();
		TwitterManager.getInstance(this).onStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SocialManager.getInstance(this).onResume();
		FacebookManager.getInstance(this).onResume();
		TwitterManager.getInstance(this).onResume();
	}

	@Override
	protected void onPause() {
		SocialManager.getInstance(this).onPause();
		FacebookManager.getInstance(this).onPause();
		TwitterManager.getInstance(this).onPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SocialManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
		FacebookManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
		TwitterManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
	}
}
