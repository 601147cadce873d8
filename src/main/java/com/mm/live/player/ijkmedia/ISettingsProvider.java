/*
 * Declares one read-only getter per player setting that Settings hands out; the interface holds no
 * defaults or checks, so the value each one returns is up to the implementation.
 */
package com.mm.live.player.ijkmedia;

/**
 * Source of the player settings that Settings hands out.
 */
public interface ISettingsProvider {
    boolean getEnableBackgroundPlay();

    int getPlayer();

    boolean getUsingMediaCodec();

    boolean getUsingMediaCodecAutoRotate();

    boolean getMediaCodecHandleResolutionChange();

    boolean getUsingOpenSLES();

    String getPixelFormat();

    boolean getEnableNoView();

    boolean getEnableSurfaceView();

    boolean getEnableTextureView();

    boolean getEnableDetachedSurfaceTextureView();

    boolean getUsingMediaDataSource();

    boolean getEnableLog();

    int getPlayerLogLevel();
}
