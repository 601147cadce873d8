/*
 * Plays the CPS file named by -Dcps through CatchUpStreamProxy the way a player would, fetching
 * the playlist and every segment it lists. Before each segment request it sets the reported play
 * position to the segment's start time. It then prints each segment's status code and size, the
 * MRT client statuses, and the two stat texts held by the listener.
 */
package com.mm.live.player.catchup.proxy;

import com.mm.live.player.catchup.CatchUpPlayInfo;
import com.mm.live.player.catchup.util.CpsHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric as the Android host (see README): plays the CPS
 * file named by -Dcps through CatchUpStreamProxy as a player would, fetching the playlist and
 * every segment in it.
 */
@RunWith(RobolectricTestRunner.class)
public class CatchUpProxyExample {

    @Test
    public void play() throws Exception {
        CatchUpPlayInfo playInfo = new CatchUpPlayInfo();
        playInfo.setCpsContent(new String(Files.readAllBytes(Paths.get(System.getProperty("cps"))), StandardCharsets.UTF_8));
        CatchUpProxyConfig config = new CatchUpProxyConfig();
        // These settings are read by CpsHandler under its keys; the values are sample ones.
        config.getSettings().put(CpsHandler.KEY_DID, "example-device");
        config.getSettings().put(CpsHandler.KEY_APP_VER, "1.0");
        config.getSettings().put(CpsHandler.KEY_PLATFORM, "android");

        // The player reports the start of the segment it fetched last as its play position.
        final long[] playPosition = {0};
        CatchUpStreamProxy proxy = new CatchUpStreamProxy(config, playInfo, BlockServer.playPosition(playPosition));
        List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
        CpsOnProxyInfoListener listener = BlockServer.listener(statuses);
        proxy.setOnProxyInfoListener(listener);
        try {
            URL playlistUrl = new URL(proxy.start());
            String playlist = new String(BlockServer.read(playlistUrl.openStream()), StandardCharsets.UTF_8);
            System.out.println(playlist);

            long segmentStart = 0;
            long duration = 0;
            // An #EXTINF line sets the duration for the next non-comment line, which is a segment
            // name.
            for (String line : playlist.split("\n")) {
                if (line.startsWith("#EXTINF")) {
                    duration = CpsHelper.getCpsDuration(line);
                } else if (!line.startsWith("#")) {
                    // The position is the sum of earlier durations: with 10 s segments, the third
                    // request reports 20000 ms.
                    playPosition[0] = segmentStart;
                    segmentStart += duration;
                    // Segment names in the playlist are relative, so they resolve against the
                    // playlist url.
                    HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl, line).openConnection();
                    int code = connection.getResponseCode();
                    // For codes of 400 and above, the body comes from the error stream, so failed
                    // segments still print their size.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    System.out.println(line + ": " + code + ", " + BlockServer.read(in).length + " bytes");
                }
            }
            System.out.println("MRT client statuses: " + statuses);
            System.out.println("MrtClientInfo:\n" + listener.getStatInfo("MrtClientInfo"));
            System.out.println("CpsHandlerInfo:\n" + listener.getStatInfo("CpsHandlerInfo"));
        } finally {
            proxy.stop();
        }
    }
}
