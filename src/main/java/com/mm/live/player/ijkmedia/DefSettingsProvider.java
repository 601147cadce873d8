/*
 * Fixed defaults for the player settings, and the provider that Settings uses until another one is
 * set. It does no storage, so every getter returns a constant.
 */
package com.mm.live.player.ijkmedia;

public class DefSettingsProvider implements ISettingsProvider {

    @Override
    public boolean getEnableBackgroundPlay() {
        return false;
    }

    @Override
    public int getPlayer() {
        // 1 matches the default player type that SpSettingsProvider uses.
        return 1;
    }

    @Override
    public boolean getUsingMediaCodec() {
        return true;
    }

    @Override
    public boolean getUsingMediaCodecAutoRotate() {
        return false;
    }

    @Override
    public boolean getMediaCodecHandleResolutionChange() {
        // true here, while SpSettingsProvider defaults this to false.
        return true;
    }

    @Override
    public boolean getUsingOpenSLES() {
        return false;
    }

    @Override
    public String getPixelFormat() {
        // null, while SpSettingsProvider falls back to an empty string.
        return null;
    }

    @Override
    public boolean getEnableNoView() {
        return false;
    }

    @Override
    public boolean getEnableSurfaceView() {
        // Surface and texture views are both off here, while SpSettingsProvider defaults both to
        // true.
        return false;
    }

    @Override
    public boolean getEnableTextureView() {
        return false;
    }

    @Override
    public boolean getEnableDetachedSurfaceTextureView() {
        return false;
    }

    @Override
    public boolean getUsingMediaDataSource() {
        return false;
    }

    @Override
    public boolean getEnableLog() {
        return true;
    }

    @Override
    public int getPlayerLogLevel() {
        return 5;
    }
}
