/*
 * Reads each player setting from the context's default SharedPreferences on every call, so a
 * changed preference shows up on the next read with no restart. Each getter pairs one PREF_KEY
 * constant with a fallback for when the key is absent. Several fallbacks differ from
 * DefSettingsProvider: resolution-change handling, surface view, texture view, pixel format and
 * log level.
 */
package com.mm.live.player.ijkmedia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SpSettingsProvider implements ISettingsProvider {

    public static final String SP_NAME = "player_settings";

    /**
     * The keys are public, so other code can write the same entries these getters read.
     */
    public static final String PREF_KEY_ENABLE_BACKGROUND_PLAY = "pref.enable_background_play";
    public static final String PREF_KEY_PLAYER_TYPE = "pref.player";
    public static final String PREF_KEY_USING_MEDIA_CODEC = "pref.using_media_codec";
    public static final String PREF_KEY_USING_MEDIA_CODEC_AUTO_ROTATE = "pref.using_media_codec_auto_rotate";
    public static final String PREF_KEY_MEDIA_CODEC_HANDLE_RESOLUTION_CHANGE = "pref.media_codec_handle_resolution_change";
    public static final String PREF_KEY_USING_OPENSL_ES = "pref.using_opensl_es";
    public static final String PREF_KEY_PIXEL_FORMAT = "pref.pixel_format";
    public static final String PREF_KEY_ENABLE_NO_VIEW = "pref.enable_no_view";
    public static final String PREF_KEY_ENABLE_SURFACE_VIEW = "pref.enable_surface_view";
    public static final String PREF_KEY_ENABLE_TEXTURE_VIEW = "pref.enable_texture_view";
    public static final String PREF_KEY_ENABLE_DETACHED_SURFACE_TEXTURE = "pref.enable_detached_surface_texture";
    public static final String PREF_KEY_USING_MEDIADATASOURCE = "pref.using_mediadatasource";
    public static final String PREF_KEY_PLAYER_LOG_LEVEL = "pref.log_level";
    public static final String PREF_KEY_ENABLE_LOG = "pref.enable_log";

    private SharedPreferences mSharedPreferences;

    public SpSettingsProvider(Context context) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // All of the getters below read from this default preferences object.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean getEnableBackgroundPlay() {
        return mSharedPreferences.getBoolean(PREF_KEY_ENABLE_BACKGROUND_PLAY, false);
    }

    @Override
    public int getPlayer() {
        // getInt throws ClassCastException if the entry was stored as another type, such as a
        // string. Absent keys give 1.
        return mSharedPreferences.getInt(PREF_KEY_PLAYER_TYPE, 1);
    }

    @Override
    public boolean getUsingMediaCodec() {
        return mSharedPreferences.getBoolean(PREF_KEY_USING_MEDIA_CODEC, true);
    }

    @Override
    public boolean getUsingMediaCodecAutoRotate() {
        return mSharedPreferences.getBoolean(PREF_KEY_USING_MEDIA_CODEC_AUTO_ROTATE, false);
    }

    @Override
    public boolean getMediaCodecHandleResolutionChange() {
        // Defaults to false, unlike the true returned by DefSettingsProvider.
        return mSharedPreferences.getBoolean(PREF_KEY_MEDIA_CODEC_HANDLE_RESOLUTION_CHANGE, false);
    }

    @Override
    public boolean getUsingOpenSLES() {
        return mSharedPreferences.getBoolean(PREF_KEY_USING_OPENSL_ES, false);
    }

    @Override
    public String getPixelFormat() {
        // An absent key gives an empty string, not null.
        return mSharedPreferences.getString(PREF_KEY_PIXEL_FORMAT, "");
    }

    @Override
    public boolean getEnableNoView() {
        return mSharedPreferences.getBoolean(PREF_KEY_ENABLE_NO_VIEW, false);
    }

    @Override
    public boolean getEnableSurfaceView() {
        // Defaults to true, while DefSettingsProvider returns false for both surface and texture
        // views.
        return mSharedPreferences.getBoolean(PREF_KEY_ENABLE_SURFACE_VIEW, true);
    }

    @Override
    public boolean getEnableTextureView() {
        return mSharedPreferences.getBoolean(PREF_KEY_ENABLE_TEXTURE_VIEW, true);
    }

    @Override
    public boolean getEnableDetachedSurfaceTextureView() {
        return mSharedPreferences.getBoolean(PREF_KEY_ENABLE_DETACHED_SURFACE_TEXTURE, false);
    }

    @Override
    public boolean getUsingMediaDataSource() {
        return mSharedPreferences.getBoolean(PREF_KEY_USING_MEDIADATASOURCE, false);
    }

    @Override
    public boolean getEnableLog() {
        return mSharedPreferences.getBoolean(PREF_KEY_ENABLE_LOG, true);
    }

    @Override
    public int getPlayerLogLevel() {
        // An absent key falls back to android.util.Log.DEBUG. The same getInt type rule applies
        // here as for the player type.
        return mSharedPreferences.getInt(PREF_KEY_PLAYER_LOG_LEVEL, android.util.Log.DEBUG);
    }
}
