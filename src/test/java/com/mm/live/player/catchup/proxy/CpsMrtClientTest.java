/*
 * Tests CpsMrtClient's download queue against a local BlockServer, and its login against an engine
 * placed in the private mMrtEngine field. The first test starts seven downloads with one
 * downloader allowed and expects the oldest to end in CancelException. The second has initModule
 * always throw and checks that each of two downloads logs in again. Both shut the client down in
 * finally.
 */
package com.mm.live.player.catchup.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.stream.mrt.engine.MrtEngine;
import com.stream.mrt.engine.MrtEngineListener;
import com.stream.mrt.engine.MrtUrlParser;
import com.stream.mrt.engine.MrtValueProvider;
import com.stream.mrt.engine.model.MrtSlice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import rx.Subscriber;

public class CpsMrtClientTest {

    @Test
    public void cancelsOldestRequestOnceQueueIsFull() throws Exception {
        final BlockServer server = new BlockServer(true);
        CatchUpProxyConfig config = new CatchUpProxyConfig();
        // The value is a string; one downloader keeps the first block in flight while the other
        // six wait in the queue.
        config.getSettings().put(CpsHandler.KEY_MAX_DOWNLOADER, "1");
        final CpsMrtClient client = new CpsMrtClient("dev", "1.0", "test", config);
        // Its "MrtClientInfo" stat text is read below to see each enqueue.
        final CpsOnProxyInfoListener listener = BlockServer.listener(new ArrayList<Integer>());
        client.setOnProxyInfoListener(listener);
        // Set from the download threads; it keeps only request 0's error, whether it comes from
        // onError or is thrown.
        final AtomicReference<Throwable> firstError = new AtomicReference<>();
        try {
            // REQUEST_QUEUE_SIZE (6) requests wait; the seventh cancels the first, which is in flight.
            for (int i = 0; i < 7; i++) {
                final CpsBlock block = new CpsBlock();
                block.setUrl(server.mrt(i + ".ts"));
                block.setMrtUrlInfo(MrtUrlParser.parse(block.getUrl()));
                final boolean first = i == 0;
                new Thread(() -> {
                    try {
                        client.download(0, System.currentTimeMillis(), block, null, new Subscriber<MrtSlice[]>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (first) firstError.set(e);
                            }

                            @Override
                            public void onNext(MrtSlice[] slices) {
                            }
                        });
                    } catch (Exception e) {
                        if (first) firstError.set(e);
                    }
                }).start();
                // The trailing space stops a number from matching a longer one, such as "Enqueue:
                // 1" inside "Enqueue: 12".
                final String enqueued = "Enqueue: " + i + " ";
                // Waiting for each enqueue before starting the next fixes the queue order, so
                // request 0 is the oldest.
                BlockServer.await(() -> String.valueOf(listener.getStatInfo("MrtClientInfo")).contains(enqueued));
                // Request 0 must also reach the server, so it is in flight and not just queued
                // when the seventh arrives.
                if (first) BlockServer.await(() -> server.requests.size() == 1);
            }
            BlockServer.await(() -> firstError.get() != null);
            assertTrue(String.valueOf(firstError.get()), firstError.get() instanceof CancelException);
        } finally {
            client.shutdown();
            server.stop();
        }
    }

    @Test(timeout = 10000)
    public void loginThatThrowsLetsTheNextDownloadLogInAgain() throws Exception {
        final CpsMrtClient client = new CpsMrtClient("dev", "1.0", "test", new CatchUpProxyConfig());
        final int[] logins = new int[1];
        Field engine = CpsMrtClient.class.getDeclaredField("mMrtEngine");
        engine.setAccessible(true);
        engine.set(client, new MrtEngine() {
            @Override
            public long initModule(String did, String url, String token, String appVer, String platform, MrtEngineListener listener, MrtValueProvider provider) {
                logins[0]++;
                throw new IllegalStateException("engine not ready");
            }
        });
        CpsBlock block = new CpsBlock();
        block.setUrl("mrt://localhost/0.ts");
        try {
            for (int i = 0; i < 2; i++) {
                try {
                    // With no subscriber, the engine's failure is expected as a thrown exception.
                    client.download(0, System.currentTimeMillis(), block, null, null);
                    fail();
                } catch (IllegalStateException e) {
                    // the engine's failure reaches the caller
                }
            }
            // Two logins for two downloads shows that the failed login is neither kept nor blocks
            // a later attempt.
            assertEquals(2, logins[0]);
        } finally {
            client.shutdown();
        }
    }
}
