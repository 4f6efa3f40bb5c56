/*
 * Lifecycle callbacks that a host activity forwards to its social services.
 */
package com.evsavex.sanitarium.social;

import android.content.Intent;

public interface SocialActivityInterface {
	public void onStart();
	public void onStop();
	public void onResume();
	public void onPause();
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
