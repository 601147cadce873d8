/*
 * Robolectric tests of the settings providers: Settings keeps a static provider that starts as
 * DefSettingsProvider, and SpSettingsProvider reads the app's default SharedPreferences, falling
 * back when a key is unset.
 */
package com.mm.live.player.ijkmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsHandOutDefaultsUntilAnotherProviderIsSet() {
        // Holds only if no earlier test left another provider set, which the finally below guards
        // against.
        assertTrue(Settings.getSettingsProvider() instanceof DefSettingsProvider);
        ISettingsProvider provider = new SpSettingsProvider(RuntimeEnvironment.getApplication());
        Settings.setSettingsProvider(provider);
        try {
            assertSame(provider, Settings.getSettingsProvider());
        } finally {
            // The provider is static, so without this reset it would carry over into later tests.
            Settings.setSettingsProvider(new DefSettingsProvider());
        }
    }

    @Test
    public void spProviderReadsSavedValuesElseFallbacks() {
        Context context = RuntimeEnvironment.getApplication();
        SpSettingsProvider provider = new SpSettingsProvider(context);
        // Nothing is saved yet, so these are the fallbacks.
        assertTrue(provider.getEnableSurfaceView());
        assertEquals("", provider.getPixelFormat());
        assertEquals(3, provider.getPlayerLogLevel());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SpSettingsProvider.PREF_KEY_ENABLE_SURFACE_VIEW, false)
                .putString(SpSettingsProvider.PREF_KEY_PIXEL_FORMAT, "fcc-rv32")
                .putInt(SpSettingsProvider.PREF_KEY_PLAYER_LOG_LEVEL, 6)
                .commit();
        // The same instance now returns the saved values, so it does not keep what it read before.
        assertFalse(provider.getEnableSurfaceView());
        assertEquals("fcc-rv32", provider.getPixelFormat());
        assertEquals(6, provider.getPlayerLogLevel());
    }
}
