package com.stream.core.proxy.proxycommon;

/**
 * Stand-in for the outside proxy SDK's info callback (no registry serves it).
 */
public interface OnProxyInfoListener {

    void onProxyInfo(int what, int sessionId, long param1, long param2, String param3);
}
