/*
 * Calls CpsHandler directly with a BlockServer behind it, building the playlist first and then
 * asking for segment responses by path. The tests check how CPS entries become a VOD playlist, how
 * ranges and repeated requests map onto requests to the block server, which requests fail, and
 * what the listener receives. Each handler is recorded so that tearDown() can shut it down before
 * the server stops.
 */
package com.mm.live.player.catchup.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.stream.core.proxy.proxycommon.StreamResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.functions.Func0;

@RunWith(RobolectricTestRunner.class)
public class CpsHandlerTest {
    private BlockServer mServer;
    /**
     * Every handler created by a test, so that each one is shut down after the test.
     */
    private List<CpsHandler> mHandlers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        mServer = new BlockServer(false);
    }

    @After
    public void tearDown() {
        for (CpsHandler handler : mHandlers) {
            handler.shutdown();
        }
        mServer.stop();
    }

    /**
     * The device id is the only setting given; an empty id is used below as the case the handler
     * refuses.
     */
    private CpsHandler handler(String did, String cps) {
        CatchUpProxyConfig config = new CatchUpProxyConfig();
        config.getSettings().put(CpsHandler.KEY_DID, did);
        CpsHandler handler = new CpsHandler(cps, config, BlockServer.playPosition(new long[1]));
        mHandlers.add(handler);
        return handler;
    }

    /**
     * Requests the block from begin to its end as session 1, with a closed-check that always
     * reports the client as still connected.
     */
    private static StreamResponse ts(CpsHandler handler, String path, long begin) throws Exception {
        return handler.getTsStreamResponse(1, path, begin, -1, null, new Func0<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        });
    }

    @Test
    public void buildsVodPlaylistFromCps() throws Exception {
        // Block 101 has a zero duration and block 103 has no #EXTINF, and the expected playlist
        // leaves both out, so 100, 102 and 104 become 0.ts, 1.ts and 2.ts.
        String cps = "#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n" + mServer.mrt("100.ts") + "\n#EXTINF:0,\n" + mServer.mrt("101.ts")
                + "\n#EXTINF:4.5,\n" + mServer.mrt("102.ts") + "\n" + mServer.mrt("103.ts") + "\n\n#EXTINF:10.0,\n" + mServer.mrt("104.ts") + "\n";
        StreamResponse response = handler("dev", cps).buildM3uStreamResponse();

        assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-INDEPENDENT-SEGMENTS\n"
                + "#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n0.ts\n#EXTINF:4.5,\n1.ts\n#EXTINF:10.0,\n2.ts\n#EXT-X-ENDLIST\n",
                new String(BlockServer.read(response.getInputStream())));
        assertEquals(200, response.getCode());
        assertEquals(Collections.singletonList("application/vnd.apple.mpegurl"), response.getHeaders().get("Content-Type"));
    }

    @Test
    public void servesBlockBytesFromRangeAndCache() throws Exception {
        CpsHandler handler = handler("dev", mServer.cps("20.ts", "21.ts"));
        // The playlist is built before any segment request, as the proxy does when a player loads
        // it first.
        handler.buildM3uStreamResponse();

        StreamResponse full = ts(handler, "/0.ts", 0);
        assertEquals(200, full.getCode());
        assertArrayEquals(BlockServer.block(20), BlockServer.read(full.getInputStream()));

        // Block 1 was preloaded with block 0; either way it is fetched once.
        StreamResponse range = ts(handler, "/1.ts?x=1", 100);
        byte[] block = BlockServer.block(21);
        assertEquals(206, range.getCode());
        // From byte 100 of a 150000-byte block, the range runs to 149999 and the content length is
        // 149900.
        assertEquals(Collections.singletonList("bytes 100-149999/150000"), range.getHeaders().get("Content-Range"));
        assertEquals(block.length - 100, range.getContentLength());
        assertArrayEquals(Arrays.copyOfRange(block, 100, block.length), BlockServer.read(range.getInputStream()));

        assertArrayEquals(BlockServer.block(20), BlockServer.read(ts(handler, "/0.ts", 0).getInputStream()));
        List<String> requests = new ArrayList<>(mServer.requests);
        Collections.sort(requests);
        // Block 0 is requested twice and block 1 once, yet the server is expected to see each
        // block only once; sorting makes the check independent of download order.
        assertEquals(Arrays.asList("/20.ts", "/21.ts"), requests);
    }

    @Test
    public void failsForUnknownSegmentFailingBlockAndRefusedLogin() throws Exception {
        CpsHandler handler = handler("dev", mServer.cps("30.missing"));
        handler.buildM3uStreamResponse();
        // "/1.ts" is past the only block, "/x.ts" has no index, and "/0.ts" maps to a block the
        // server answers with 404; each is expected to fail with an IOException.
        for (String path : new String[] {"/1.ts", "/x.ts", "/0.ts"}) {
            try {
                ts(handler, path, 0);
                fail(path);
            } catch (IOException expected) {
            }
        }
        // The only requests expected are three for the missing block's file.
        assertEquals(Arrays.asList("/30.missing", "/30.missing", "/30.missing"), mServer.requests);

        // With an empty device id, the request is expected to fail without any request for its
        // block.
        CpsHandler refused = handler("", mServer.cps("31.ts"));
        refused.buildM3uStreamResponse();
        try {
            ts(refused, "/0.ts", 0);
            fail();
        } catch (IOException expected) {
        }
        assertFalse(mServer.requests.contains("/31.ts"));
    }

    @Test
    public void reportsProxyInfoToListener() throws Exception {
        final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
        CpsOnProxyInfoListener listener = BlockServer.listener(statuses);
        CpsHandler handler = handler("dev", mServer.cps("40.ts"));
        handler.setOnProxyInfoListener(listener);
        handler.buildM3uStreamResponse();
        ts(handler, "/0.ts", 0);

        assertTrue(listener.getStatInfo("MrtClientInfo").contains("OnComplete: block 40"));
        assertTrue(listener.getStatInfo("CpsHandlerInfo").contains("download complete, block[0]"));
        // The first two statuses reported to the holder are checked in order.
        assertEquals(Arrays.asList(1401, 140201), statuses.subList(0, 2));
    }
}
