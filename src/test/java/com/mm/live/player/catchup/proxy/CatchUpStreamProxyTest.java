/*
 * Checks the proxy end to end over real HTTP, with a block server behind it. The test expects the
 * playlist to list local segment names instead of mrt urls, a ranged segment request to return 206
 * with the bytes from the range start, and an unknown path to return 404.
 */
package com.mm.live.player.catchup.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mm.live.player.catchup.CatchUpPlayInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatchUpStreamProxyTest {

    @Test
    public void servesPlaylistAndSegmentsOverHttp() throws Exception {
        BlockServer server = new BlockServer(false);
        CatchUpProxyConfig config = new CatchUpProxyConfig();
        config.getSettings().put(CpsHandler.KEY_DID, "dev");
        CatchUpPlayInfo playInfo = new CatchUpPlayInfo();
        playInfo.setCpsContent(server.cps("0.ts", "1.ts"));
        CatchUpStreamProxy proxy = new CatchUpStreamProxy(config, playInfo, BlockServer.playPosition(new long[1]));
        try {
            URL playlist = new URL(proxy.start());
            HttpURLConnection connection = (HttpURLConnection) playlist.openConnection();
            assertEquals(200, connection.getResponseCode());
            // The mrt url of the second block is expected to appear in the playlist as the local
            // name "1.ts".
            assertTrue(new String(BlockServer.read(connection.getInputStream())).contains("#EXTINF:10.0,\n1.ts\n"));

            connection = (HttpURLConnection) new URL(playlist, "1.ts").openConnection();
            // An open range from byte 10 is expected to return a 206 status and the remaining
            // 149990 bytes of block(1).
            connection.setRequestProperty("Range", "bytes=10-");
            assertEquals(206, connection.getResponseCode());
            byte[] block = BlockServer.block(1);
            assertArrayEquals(Arrays.copyOfRange(block, 10, block.length), BlockServer.read(connection.getInputStream()));

            // "other.html" ends in neither ".m3u8" nor ".ts", so the proxy answers 404 without
            // calling the handler.
            assertEquals(404, ((HttpURLConnection) new URL(playlist, "other.html").openConnection()).getResponseCode());
        } finally {
            proxy.stop();
            server.stop();
        }
    }
}
