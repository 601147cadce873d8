/*
 * A process-wide static holder for the ISettingsProvider. It starts with DefSettingsProvider, and
 * the setter replaces it for every later caller.
 */
package com.mm.live.player.ijkmedia;

/**
 * 全局播放器配置
 */
public class Settings {
    //配置播放器接口
    private static ISettingsProvider sSettingsProvider = new DefSettingsProvider();

    public static void setSettingsProvider(ISettingsProvider settingsProvider) {
        // There is no null check, so passing null makes getSettingsProvider return null.
        sSettingsProvider = settingsProvider;
    }

    public static ISettingsProvider getSettingsProvider() {
        return sSettingsProvider;
    }
}
