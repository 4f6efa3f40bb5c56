package com.evsavex.sanitarium;

import com.evsavex.sanitarium.social.Achievements;
import com.evsavex.sanitarium.social.FacebookManager;
import com.evsavex.sanitarium.social.SocialManager;
import com.evsavex.sanitarium.social.TwitterManager;
import com.evsavex.sanitarium.util.GameProperties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;

/**
 * The app's singletons outlive a test under Robolectric: each test starts them anew and may change a
 * key of game.properties, as another build's file would.
 */
public final class AppState {
	public static void reset() {
		for (Class<?> singleton : new Class<?>[] { GameProperties.class, SocialManager.class, Achievements.class,
				FacebookManager.class, TwitterManager.class }) {
			ReflectionHelpers.setStaticField(singleton, "instance", null);
		}
	}

	public static void setProperty(String name, String value) {
		Properties properties = ReflectionHelpers.getField(
				GameProperties.getInstance(RuntimeEnvironment.getApplication()), "properties");
		properties.setProperty(name, value);
	}
}
