/*
 * Stores achievement unlock flags locally as booleans in a private shared-preferences file, with
 * one key per id formed by prefixing the id; a single lazily created instance serves all callers.
 */
package com.evsavex.sanitarium.social;

import android.content.Context;
import android.content.SharedPreferences;

public final class Achievements {
	protected static final String AchPrefFile = "AchPrefFile";
	protected static final String AchPrefPrefix = "Ach";

	private static Achievements instance = null;
	private SharedPreferences preferences;

	private Achievements(Context context) {
		preferences = context.getSharedPreferences(AchPrefFile, Context.MODE_PRIVATE);
	}

	public static Achievements getInstance(Context context) {
		if (instance == null) {
			instance = new Achievements(context);
		}
		return instance;
	}

	private String getInternalName(String name) {
		return AchPrefPrefix + name;
	}

	/**
	 * Writes synchronously with commit, so the flag is on disk when this returns; passing false
	 * resets it.
	 */
	public void unlock(String id, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(getInternalName(id), value);
		editor.commit();
	}

	public boolean isUnlocked(String id) {
		return preferences.getBoolean(getInternalName(id), false);
	}
}
