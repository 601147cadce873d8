/*
 * Runs a small HTTP server on the loopback address that turns a catch-up program's CPS into a
 * playlist and segment bytes for a player. start() binds a socket on a free port and submits an
 * accept loop to the pool, and each accepted connection is handed to its own pooled task running
 * serve(). serve() reads one request, routes ".m3u8" paths to CpsHandler's playlist and ".ts"
 * paths to its segment response with the parsed byte range, and writes the reply before closing
 * the socket. stop() closes the server socket, which ends the accept loop, then shuts down the
 * handler and the pool.
 */
package com.mm.live.player.catchup.proxy;

import com.mm.live.player.catchup.CatchUpPlayInfo;
import com.stream.core.proxy.proxycommon.StreamResponse;
import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.functions.Func0;

/**
 * [** 本地代理] Serves a catch-up program's CPS as an HLS playlist and its segments on 127.0.0.1,
 * each connection answered on a pooled thread.
 */
public class CatchUpStreamProxy {

    /**
     * Handed to CpsHandler as given; this class never calls it.
     */
    public interface PlayPositionProvider {
        boolean isTrusted();

        /**
         * The play position in ms.
         */
        long getPlayPosition();
    }

    /**
     * Matches the Range header whatever its case and takes only the first range: "Range:
     * bytes=10-" gives "10" and "", and "bytes=0-99" gives "0" and "99".
     */
    private static final Pattern RANGE = Pattern.compile("^range:\\s*bytes=(\\d+)-(\\d*)", Pattern.CASE_INSENSITIVE);

    private Logger mLogger = LoggerFactory.getLogger(CatchUpStreamProxy.class.getName());

    private CpsHandler mCpsHandler;
    private ServerSocket mServerSocket;
    /**
     * A cached pool means the accept loop keeps one thread for the proxy's whole life and each
     * connection gets its own thread, so a slow segment download does not hold up a playlist
     * request.
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    /**
     * Incremented once per segment request, so the first ".ts" request runs as session 1.
     */
    private AtomicInteger mSessionId = new AtomicInteger();

    public CatchUpStreamProxy(CatchUpProxyConfig config, CatchUpPlayInfo playInfo, PlayPositionProvider playPositionProvider) {
        // Only the CPS text of playInfo is used.
        mCpsHandler = new CpsHandler(playInfo.getCpsContent(), config, playPositionProvider);
    }

    public void setOnProxyInfoListener(CpsOnProxyInfoListener listener) {
        mCpsHandler.setOnProxyInfoListener(listener);
    }

    /**
     * Starts serving on a free port and returns the playlist url.
     */
    public String start() throws IOException {
        mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // A local copy keeps the accept loop and the returned url tied to this socket even if
        // mServerSocket is reassigned later.
        final ServerSocket serverSocket = mServerSocket;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop ends only by an exception; once stop() closes the socket, accept()
                    // throws and the exit is logged at info level.
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        mExecutorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (Exception e) {
                    mLogger.info("proxy stopped accepting: %s", e.getMessage());
                }
            }
        });
        // The "/index.m3u8" path ends in ".m3u8", so serve() routes it to the playlist, and the
        // relative segment names in that playlist resolve against this url.
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/index.m3u8";
    }

    /**
     * Closing the server socket first stops new connections before the handler is shut down;
     * shutdown() on the pool lets serve() tasks that are already running finish.
     */
    public void stop() {
        try {
            if (mServerSocket != null) mServerSocket.close();
        } catch (IOException e) {
            mLogger.error(e, "close proxy server error");
        }
        mCpsHandler.shutdown();
        mExecutorService.shutdown();
    }

    private void serve(final Socket socket) {
        try {
            OutputStream out = socket.getOutputStream();
            try {
                // ISO-8859-1 maps each byte to exactly one char, so header bytes are read without
                // decoding errors.
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                // If the client closes before sending anything, readLine() gives null and
                // String.valueOf turns it into "null", which splits into one element; path then
                // stays "" and the request gets a 404.
                String[] requestLine = String.valueOf(reader.readLine()).split(" ");
                // The query is dropped before routing: "/1.ts?x=1" becomes "/1.ts".
                String path = requestLine.length > 1 ? requestLine[1].split("\\?")[0] : "";
                long begin = 0;
                long end = -1;
                String line;
                // Headers are read up to the blank line or end of stream and any body is ignored;
                // if several Range headers appear, the last one wins.
                while ((line = reader.readLine()) != null && line.length() > 0) {
                    Matcher matcher = RANGE.matcher(line);
                    if (matcher.find()) {
                        begin = Long.parseLong(matcher.group(1));
                        // An open range such as "bytes=10-" leaves end at -1, and a request with
                        // no Range header keeps begin 0 and end -1.
                        end = matcher.group(2).isEmpty() ? -1 : Long.parseLong(matcher.group(2));
                    }
                }

                StreamResponse response;
                if (path.endsWith(".m3u8")) {
                    response = mCpsHandler.buildM3uStreamResponse();
                } else if (path.endsWith(".ts")) {
                    // The callback lets the handler ask whether this client's socket has been
                    // closed while it works on the block.
                    response = mCpsHandler.getTsStreamResponse(mSessionId.incrementAndGet(), path, begin, end, null, new Func0<Boolean>() {
                        @Override
                        public Boolean call() {
                            return socket.isClosed();
                        }
                    });
                } else {
                    // Anything other than a playlist or segment path gets a 404 with an empty
                    // body.
                    writeText(out, 404, "Not Found", "");
                    return;
                }
                writeResponse(out, response);
            } catch (Exception e) {
                // Any exception from the handler, including a failed or refused block, becomes a
                // 500 whose body is the exception message.
                mLogger.error(e, "serve request error");
                writeText(out, 500, "Internal Server Error", String.valueOf(e.getMessage()));
            }
        } catch (IOException e) {
            // Reached when the output stream cannot be opened or the reply cannot be written.
            mLogger.error(e, "write response error");
        } finally {
            try {
                // The socket is closed on every path, so each connection carries exactly one
                // request.
                socket.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }

    private void writeResponse(OutputStream out, StreamResponse response) throws IOException {
        // The status line and headers come from the response, with one header line per value, so a
        // header holding two values is written twice.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.getCode()).append(" ").append(response.getMessage()).append("\r\n");
        for (Map.Entry<String, List<String>> header : response.getHeaders().entrySet()) {
            for (String value : header.getValue()) {
                head.append(header.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        // The empty line ends the head before any body bytes go out.
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = response.getInputStream();
        try {
            // The body is copied in 64 KiB chunks until its stream ends.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            // The stream and the response are closed even when the client disconnects during the
            // copy.
            in.close();
            response.close();
        }
    }

    private void writeText(OutputStream out, int code, String message, String body) throws IOException {
        // Content-Length counts UTF-8 bytes, not chars: a body of "é" gives a length of 2.
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + " " + message + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }
}
