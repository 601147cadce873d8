package com.stream.core.proxy.proxycommon;

/**
 * Stand-in for the outside proxy SDK's config base class (no registry serves it).
 */
public class StreamProxyConfig {
}
