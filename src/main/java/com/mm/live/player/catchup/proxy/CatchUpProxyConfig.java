package com.mm.live.player.catchup.proxy;

import com.stream.core.proxy.proxycommon.StreamProxyConfig;
import com.stream.mrt.engine.MrtValueProvider;

import java.util.HashMap;
import java.util.Map;

public class CatchUpProxyConfig extends StreamProxyConfig implements MrtValueProvider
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

    /**
     * The setting for key, as an Integer where def is an Integer; def when the key is absent.
     */
    @Override
    public Object val(String key, Object def)
    {
        String value = mSettings.get(key);
        if (value == null)
        {
            return def;
        }
        return def instanceof Integer ? Integer.valueOf(value.trim()) : value;
    }
}
