package com.stream.core.proxy.proxycommon;

import java.io.IOException;

/**
 * Stand-in for the outside proxy SDK's forked stream, where a copy of downloaded data is written
 * (no registry serves it).
 */
public interface ForkedStream {

    void write(byte[] buffer, int offset, int length) throws IOException;
}
