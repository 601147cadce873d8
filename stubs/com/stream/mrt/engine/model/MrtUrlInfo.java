package com.stream.mrt.engine.model;

import java.net.URL;

/**
 * Stand-in for the MRT engine SDK's parsed block URL (no registry serves it). Without the MRT
 * network the block is fetched from the HTTP URL of the same host, port and path.
 */
public class MrtUrlInfo {
    private final int mBlockSeq;
    private final URL mHttpUrl;

    public MrtUrlInfo(int blockSeq, URL httpUrl) {
        mBlockSeq = blockSeq;
        mHttpUrl = httpUrl;
    }

    public int getBlockSeq() {
        return mBlockSeq;
    }

    public URL getHttpUrl() {
        return mHttpUrl;
    }
}
