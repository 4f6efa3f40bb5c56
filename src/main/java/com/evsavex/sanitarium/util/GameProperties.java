/*
 * Loads key-value settings from the game.properties asset once into a lazily created single
 * instance and serves them as strings, booleans or integers. If loading fails, the table is
 * dropped and every lookup returns its default.
 */
package com.evsavex.sanitarium.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.Properties;

public final class GameProperties {
	public static final String BUILD_TYPE	 = "build.type";
	public static final String BUILD_AMAZON	 = "amazon";
	public static final String BUILD_GOOGLE	 = "google";
	public static final String SOCIAL_ENABLED   = "social.enabled";
	public static final String FACEBOOK_ENABLED = "facebook.enabled";
	public static final String TWITTER_ENABLED   = "twitter.enabled";
	public static final String DOWNLOAD_TYPE	 = "download.type";

	private static GameProperties instance = null;

	private Properties properties;

	private GameProperties(Context context) {
		properties = new Properties();
		try {
			AssetManager assetManager = context.getAssets();
			InputStream inputStream = assetManager.open("game.properties");
			properties.load(inputStream);
			inputStream.close();
		} catch (Exception e) {
			// A null table marks a failed load; getProperty checks for it, so lookups return null
			// instead of throwing.
			properties = null;
			e.printStackTrace();
		}
	}

	public static GameProperties getInstance(Context context) {
		if (instance == null) {
			instance = new GameProperties(context);
		}
		return instance;
	}

	public final String getProperty(String name) {
		String property = null;
		if (properties != null) {
			property = properties.getProperty(name);
		}
		
		return property;
	}

	public final boolean getBooleanProperty(String name) {
		boolean value = false;
		String property = getProperty(name);
		if (property != null) {
			// parseBoolean gives true only for "true" in any letter case; any other text gives
			// false.
			value = Boolean.parseBoolean(property);
		}

		return value;
	}

	public final int getIntegerProperty(String name) {
		// Returns -1 for a missing key; non-numeric text makes parseInt throw
		// NumberFormatException.
		int value = -1;
		String property = getProperty(name);
		if (property != null) {
			value = Integer.parseInt(property);
		}

		return value;
	}
}
