package com.stream.core.proxy.proxycommon;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside proxy SDK's HTTP response (no registry serves it): what a server
 * writes back to its client.
 */
public interface StreamResponse {

    String getProtocol();

    long getContentLength() throws IOException;

    int getCode() throws IOException;

    String getMessage() throws IOException;

    InputStream getInputStream() throws IOException;

    Map<String, List<String>> getHeaders();

    String getContentType();

    boolean isChunked();

    void close() throws IOException;
}
