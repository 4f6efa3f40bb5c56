/*
 * Operations the game calls on a social backend: achievements, scores, their screens, and sign-in
 * control and state.
 */
package com.evsavex.sanitarium.social;

public interface SocialInterface {
	public void postAchievement(String id);
	public boolean postScore(String id, int score);
	public void showAchievements();
	public void showLeaderboards();
	public void showDashboard();
	public boolean isSignedIn();
	public void connect();
	public void disconnect();
	public boolean isSignedOut();
}
