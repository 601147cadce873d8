package com.mm.live.player.catchup.proxy;

import java.io.IOException;

/**
 * A block request that was cancelled, told apart from a failed download.
 */
public class CancelException extends IOException {

    /**
     * Being an IOException, a cancellation reaches every caller that catches IOException.
     */
    public CancelException(String message) {
        super(message);
    }
}
