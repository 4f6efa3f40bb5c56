/*
 * Robolectric tests of how GameProperties reads values: the first uses the app's own assets and
 * checks string, boolean and integer reads and their fallbacks, and the second passes getInstance
 * a context whose assets lack the file and expects fallbacks.
 */
package com.evsavex.sanitarium.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.evsavex.sanitarium.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GamePropertiesTest {
	@Before
	public void setUp() {
		// Clears shared state before each test, so that values such as level=42 from the first
		// test cannot show through in the missing-file test.
		AppState.reset();
	}

	@Test
	public void readsStringsBooleansAndIntegersWithTheirDefaults() {
		GameProperties properties = GameProperties.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("google", properties.getProperty(GameProperties.BUILD_TYPE));
		assertTrue(properties.getBooleanProperty(GameProperties.FACEBOOK_ENABLED));
		// An absent key falls back to null for strings, false for booleans and -1 for integers.
		assertNull(properties.getProperty("absent"));
		assertFalse(properties.getBooleanProperty("absent"));
		assertEquals(-1, properties.getIntegerProperty("absent"));

		// These values are set after getInstance, yet the same instance sees them.
		AppState.setProperty("level", "42");
		AppState.setProperty("upper", "TRUE");
		AppState.setProperty("other", "yes");
		assertEquals(42, properties.getIntegerProperty("level"));
		// "TRUE" counts as true regardless of case, while any other word, such as "yes", reads as
		// false.
		assertTrue(properties.getBooleanProperty("upper"));
		assertFalse(properties.getBooleanProperty("other"));
		// Integer parsing has no fallback for bad text, so a non-number throws instead of giving
		// -1.
		assertThrows(NumberFormatException.class, () -> properties.getIntegerProperty("other"));
	}

	@Test
	public void missingFileGivesTheDefaults() {
		// assets without the app's own: no game.properties
		AssetManager frameworkAssets = ReflectionHelpers.callConstructor(AssetManager.class);
		// The wrapper keeps the application but swaps in bare assets, so the file cannot be found.
		GameProperties properties = GameProperties.getInstance(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return frameworkAssets;
			}
		});
		assertNull(properties.getProperty(GameProperties.BUILD_TYPE));
		assertFalse(properties.getBooleanProperty(GameProperties.SOCIAL_ENABLED));
		assertEquals(-1, properties.getIntegerProperty("level"));
	}
}
