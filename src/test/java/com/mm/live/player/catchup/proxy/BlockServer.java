/*
 * Provides an HTTP block server for the proxy tests, plus the helpers those tests share. Each
 * request path is appended to requests before the handler waits on a latch; in hold mode the latch
 * starts at 1, so replies wait until release() or stop(). mrt() and cps() build CPS text whose
 * block urls point at this server, and block() gives the bytes a test compares against.
 */
package com.mm.live.player.catchup.proxy;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Serves test blocks on 127.0.0.1: /N.ts gives block(N), any other path 404. When held, answers
 * wait for release(). Also holds what the proxy tests and the example share.
 */
class BlockServer {
    /**
     * Every request path in arrival order, one entry per request; synchronized because the
     * server's pool threads add to it.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final CountDownLatch mRelease;
    private final HttpServer mServer;

    BlockServer(boolean hold) throws IOException {
        // A count of 0 makes await() return at once, so a server that is not held answers
        // immediately.
        mRelease = new CountDownLatch(hold ? 1 : 0);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try {
                mRelease.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Only paths of the form "/N.ts" give a block, e.g. "/21.ts" gives block(21);
            // "/30.missing" gets no data.
            byte[] data = path.matches("/\\d+\\.ts") ? block(Integer.parseInt(path.substring(1, path.length() - 3))) : new byte[0];
            // A length of -1 sends the 404 with no body, while 200 replies declare the exact block
            // length.
            exchange.sendResponseHeaders(data.length > 0 ? 200 : 404, data.length > 0 ? data.length : -1);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** A block of 150000 bytes, more than two 64 KiB slices, whose content depends on seq. */
    static byte[] block(int seq) {
        // Byte i is (i * 31 + seq) cut to 8 bits, so for block(1), byte 10 is 311 & 0xFF = 55, and
        // two blocks with different seq differ at every index.
        byte[] data = new byte[150000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + seq);
        }
        return data;
    }

    String mrt(String file) {
        return "mrt://127.0.0.1:" + mServer.getAddress().getPort() + "/" + file;
    }

    String cps(String... files) {
        // Each file becomes a 10-second entry, so cps("0.ts", "1.ts") lists two blocks of 10 s
        // under a target duration of 10.
        StringBuilder cps = new StringBuilder("#EXT-X-TARGETDURATION:10\n");
        for (String file : files) {
            cps.append("#EXTINF:10.0,\n").append(mrt(file)).append("\n");
        }
        return cps.toString();
    }

    void release() {
        mRelease.countDown();
    }

    void stop() {
        // Releasing first lets held handlers reply instead of waiting while the server stops.
        release();
        mServer.stop(0);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls the condition every 10 ms and fails with an AssertionError once 20 s have passed
        // without it holding.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    /** A trusted play position, read from position[0]. */
    static CatchUpStreamProxy.PlayPositionProvider playPosition(final long[] position) {
        // isTrusted() always returns true, and the position is read on each call, so a test can
        // move it by writing position[0].
        return new CatchUpStreamProxy.PlayPositionProvider() {
            @Override
            public boolean isTrusted() {
                return true;
            }

            @Override
            public long getPlayPosition() {
                return position[0];
            }
        };
    }

    /** A listener whose status holder adds each status to statuses. */
    static CpsOnProxyInfoListener listener(final List<Integer> statuses) {
        // Only status changes are recorded; block retry info is ignored.
        return new CpsOnProxyInfoListener(new CpsOnProxyInfoListener.MrtClientStatusHolder() {
            @Override
            public void setStatus(int status) {
                statuses.add(status);
            }

            @Override
            public void setBlockRetryInfo(int retryCount, int statusCode) {
            }
        });
    }
}
