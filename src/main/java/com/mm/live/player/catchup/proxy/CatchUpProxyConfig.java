package com.mm.live.player.catchup.proxy;

import com.stream.core.proxy.proxycommon.StreamProxyConfig;

import java.util.HashMap;
import java.util.Map;

public class CatchUpProxyConfig extends StreamProxyConfig
{
    private Map<String, String> mSettings = new HashMap<>();

    /**
     * This returns the live map, so changes made by the caller reach this config directly.
     */
    public Map<String, String> getSettings()
    {
        return mSettings;
    }

    public void setSettings(Map<String, String> settings)
    {
        // The reference is stored as given, and null is accepted.
        mSettings = settings;
    }
}
