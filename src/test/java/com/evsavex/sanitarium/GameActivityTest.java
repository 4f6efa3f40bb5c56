/*
 * Robolectric tests of GameActivity and the social layer it drives. Each test clears the app's
 * singletons and Facebook's tracking flag, then launches the activity with fixed data-file extras.
 * Launching runs the lifecycle forwards, so every social service starts with the screen. The tests
 * check the screen text, sign-in through connect or the resolution result, achievement and score
 * pushes read back from the Games classes, how game.properties keys switch the games service off,
 * and whether Facebook activation tracking starts.
 */
package com.evsavex.sanitarium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsavex.sanitarium.social.Achievements;
import com.evsavex.sanitarium.social.GameHelper;
import com.evsavex.sanitarium.social.GooglePlayGameServices;
import com.evsavex.sanitarium.social.SocialManager;
import com.evsavex.sanitarium.util.GameProperties;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Before
	public void setUp() {
		AppState.reset();
		// as on a device, the Facebook SDK starts through its provider
		Robolectric.setupContentProvider(FacebookInitProvider.class, "com.evsavex.sanitarium.FacebookInitProvider");
		// The tracking flag is static and survives between tests, so it is reset to make
		// isTracking report only this test's launch.
		ReflectionHelpers.setStaticField(ActivityLifecycleTracker.class, "tracking", new AtomicBoolean(false));
	}

	private static GameActivity launch() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("MAIN_FILE", "main.1.com.evsavex.sanitarium.obb").putExtra("PATCH_FILE", "");
		// setup() runs create, start, post-create, resume and visible, so onStart and onResume
		// have already reached the services.
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	@Test
	public void gameScreenShowsItsDataFilesAndForwardsResults() {
		GameActivity activity = launch();
		// The first child of the content frame is the TextView that onCreate passed to
		// setContentView.
		TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The empty PATCH_FILE leaves nothing after its label.
		assertEquals("MAIN_FILE: main.1.com.evsavex.sanitarium.obb\nPATCH_FILE: ", text.getText().toString());

		Games.Achievements.define("ach_offline");
		SocialManager.getInstance(activity).postAchievement("ach_offline");
		// a sign-in completed by the resolution screen pushes the unlock made while signed out
		activity.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_OK, null);
		assertTrue(SocialManager.getInstance(activity).isSignedIn());
		assertTrue(Games.Achievements.isUnlocked("ach_offline"));
	}

	@Test
	public void onlyAGoogleBuildWithSocialEnabledGetsTheGamesService() {
		// With game.properties unchanged, the games service is enabled.
		assertTrue(SocialManager.getInstance(launch()).isEnabled());

		// Each row is one key and value applied to fresh state: two build types other than the
		// enabled one, and social turned off.
		String[][] configs = { { GameProperties.BUILD_TYPE, "amazon" }, { GameProperties.BUILD_TYPE, "other" },
				{ GameProperties.SOCIAL_ENABLED, "false" } };
		for (String[] config : configs) {
			AppState.reset();
			AppState.setProperty(config[0], config[1]);
			GameActivity activity = launch();
			SocialManager social = SocialManager.getInstance(activity);
			social.connect();
			social.showAchievements();
			// The four checks share one assertFalse, so any single true fails the row.
			assertFalse(social.isEnabled() || social.isSignedIn() || social.isSignedOut() || social.postScore("board", 1));
			// Neither connect nor showAchievements may start a screen when the service is off.
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void connectSignsInAndPushesLocalUnlocksOnce() {
		GameActivity activity = launch();
		SocialManager social = SocialManager.getInstance(activity);
		Games.Achievements.define("ach_pushed");
		Games.Achievements.define("ach_not_flagged");
		social.postAchievement("ach_pushed");
		// signed out, the push finds no achievement list and keeps the local flag
		((GooglePlayGameServices) ReflectionHelpers.getField(social, "socialInterface")).pushAchievements();
		assertTrue(Achievements.getInstance(activity).isUnlocked("ach_pushed"));
		assertFalse(Games.Achievements.isUnlocked("ach_pushed"));

		social.connect();

		assertTrue(social.isSignedIn());
		assertTrue(Games.Achievements.isUnlocked("ach_pushed"));
		// Only achievements flagged locally are sent; a defined but unflagged one stays locked.
		assertFalse(Games.Achievements.isUnlocked("ach_not_flagged"));
		// The local flag is cleared after the push, so a later push does not send it again.
		assertFalse(Achievements.getInstance(activity).isUnlocked("ach_pushed"));
	}

	@Test
	public void gamesServiceCallsNeedSignIn() {
		GameActivity activity = launch();
		SocialManager social = SocialManager.getInstance(activity);
		// no automatic sign-in on start
		assertFalse(social.isSignedIn() || social.postScore("board_a", 10));
		social.showAchievements();
		social.showLeaderboards();
		assertNull(shadowOf(activity).getNextStartedActivity());

		social.connect();
		social.postAchievement("ach_signed_in");
		assertTrue(Games.Achievements.isUnlocked("ach_signed_in"));
		// When posted while signed in, the achievement is unlocked on the service and flagged
		// locally too.
		assertTrue(Achievements.getInstance(activity).isUnlocked("ach_signed_in"));
		assertTrue(social.postScore("board_a", 10));
		assertEquals(Long.valueOf(10), Games.Leaderboards.getScore("board_a"));
		social.showAchievements();
		social.showLeaderboards();
		// getNextStartedActivity hands back the latest start first, so leaderboards, shown last,
		// comes out before achievements.
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());

		social.disconnect();
		assertTrue(social.isSignedOut());
		// After disconnect the manager reports signed out, and scores are refused again.
		assertFalse(social.isSignedIn() || social.postScore("board_a", 20));
	}

	@Test
	public void facebookActivationIsReportedOnlyWhenEnabled() {
		launch();
		assertTrue(ActivityLifecycleTracker.isTracking());

		AppState.reset();
		ReflectionHelpers.setStaticField(ActivityLifecycleTracker.class, "tracking", new AtomicBoolean(false));
		// The same launch with Facebook disabled in game.properties must not start activation
		// tracking.
		AppState.setProperty(GameProperties.FACEBOOK_ENABLED, "false");
		launch();
		assertFalse(ActivityLifecycleTracker.isTracking());
	}
}
