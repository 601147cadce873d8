package com.mm.live.player.catchup.proxy;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import androidx.collection.CircularArray;

import com.mm.live.player.catchup.util.CpsHelper;
import com.mm.live.player.catchup.util.FixedSizeCircularArray;
import com.mm.live.player.catchup.util.PureStringUtils;
import com.stream.core.proxy.proxycommon.ForkedStream;
import com.stream.core.proxy.proxycommon.StreamResponse;
import com.stream.core.proxy.proxycommon.httpconn.HttpConnectionRepeatController;
import com.stream.mrt.engine.MrtUrlParser;
import com.stream.mrt.engine.MrtValueProvider;
import com.stream.mrt.engine.model.MrtSlice;
import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;

import rx.Subscriber;
import rx.functions.Func0;

/**
 * [** 本地代理 - CPS文件处理类]
 */
public class CpsHandler {

    /**
     * Keys looked up in MrtValueProvider by the constructor; the cache and preload sizes default
     * to 16 and 3 blocks when the provider falls back to the given default.
     */
    public static final String KEY_PRELOAD_SIZE = "preload_size";
    public static final String KEY_CACHE_SIZE = "cache_size";
    public static final String KEY_DID = "did";
    public static final String KEY_APP_VER = "app_ver";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_MAX_DOWNLOADER = "max_downloader";


    /**
     * Diagnostic logging only; events meant for the listener go through mLogContainer instead.
     */
    private Logger mLogger = LoggerFactory.getLogger(CpsHandler.class.getName());


    /**
     * Set by shutdown and exposed through isShutdown.
     */
    private boolean mIsShutdown;

    /**
     * Filled only by initCps, in file order; a block's list position equals its index and the
     * number in its "<n>.ts" name, because idx grows only when a block is added.
     */
    private List<CpsBlock> mCpsBlocks;
    private String mCpsContent;
    /**
     * Guards initCps so parsing happens once; it is set only after mM3uContent is complete.
     */
    private boolean mM3uParsed;
    private String mM3uContent;

    //Cache
    private int mCacheSize;
    /**
     * Number of blocks after the requested one that processPreload tries to download ahead.
     */
    private int mPreloadSize;
    /**
     * Blocks in the order they finished downloading, bounded to mCacheSize entries by saveToCache;
     * read and written only through the synchronized cache methods.
     */
    private CircularArray<CacheItem> mCache;

    /**
     * Block number of the last segment request, written even when that request failed;
     * processPreload compares against it to detect a backward jump.
     */
    private int mLastBlockSeq = 0;

    /**
     * Holds the most recent five requests as "seq.ts@mm:ss", printed by getTsRequestDesc for the
     * listener.
     */
    private FixedSizeCircularArray<String> mTsRequestLog;

    private HttpConnectionRepeatController<StreamResponse> mRepeatController = new HttpConnectionRepeatController<StreamResponse>();

    private CpsOnProxyInfoListener mOnProxyInfoListener;

    /**
     * Runs every download and every wait-for-download task; shutdown stops it and drops the
     * reference.
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool(new BasicThreadFactory.Builder().namingPattern("CpsDownloader").build());

    private CpsMrtClient mMrtClient;

    /**
     * Source of the playback position that processPreload uses to cancel downloads of blocks
     * already played.
     */
    private CatchUpStreamProxy.PlayPositionProvider mPlayPositionProvider;

    /**
     * Only reads configuration and builds the MRT client; the CPS text is not parsed until
     * buildM3uStreamResponse. The values are cast to Integer and String, so the provider must
     * return those types for these keys or the constructor throws ClassCastException.
     */
    public CpsHandler(String cpsContent, MrtValueProvider mrtValueProvider, final CatchUpStreamProxy.PlayPositionProvider playPositionProvider) {
        this.mCpsContent = cpsContent;
        this.mCpsBlocks = new ArrayList<CpsBlock>();
        this.mM3uParsed = false;

        mCacheSize = (Integer) mrtValueProvider.val(KEY_CACHE_SIZE, 16);
        mCache = new CircularArray<>(mCacheSize);

        mPreloadSize = (Integer) mrtValueProvider.val(KEY_PRELOAD_SIZE, 3);
        mTsRequestLog = new FixedSizeCircularArray<String>(5);

        //create mrt client
        mMrtClient = new CpsMrtClient(
                (String) mrtValueProvider.val(KEY_DID, ""),
                (String) mrtValueProvider.val(KEY_APP_VER, ""),
                (String) mrtValueProvider.val(KEY_PLATFORM, ""),
                mrtValueProvider
        );

        this.mPlayPositionProvider = playPositionProvider;

    }

    /**
     * Parses the CPS text on first use and returns a fixed 200 response carrying the built
     * playlist. The response holds no stream state, so each getInputStream call starts a fresh
     * copy.
     */
    public StreamResponse buildM3uStreamResponse() throws Exception {
        initCps();
        return new StreamResponse() {
            private String contentType = "application/vnd.apple.mpegurl";

            public String getProtocol() {
                return "HTTP/1.1";
            }

            @Override
            public long getContentLength() throws IOException {
                // Both this length and the Content-Length header encode with the same default
                // charset as the body stream, so the declared length matches the bytes sent.
                return mM3uContent.getBytes().length;
            }

            @Override
            public int getCode() throws IOException {
                return 200;
            }

            @Override
            public String getMessage() throws IOException {
                return "OK";
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return new ByteArrayInputStream(mM3uContent.getBytes());
            }

            public Map<String, List<String>> getHeaders() {
                Map<String, List<String>> m = new HashMap<>();
                m.put("Content-Type", Collections.singletonList(contentType));
                m.put("Content-Length", Collections.singletonList(String.valueOf(mM3uContent.getBytes().length)));
                m.put("Connection", Collections.singletonList("close"));
                return m;
            }

            public String getContentType() {
                return contentType;
            }

            @Override
            public boolean isChunked() {
                return false;
            }

            @Override
            public void close() throws IOException {

            }
        };
    }

    private synchronized void initCps() throws Exception {
        if (mM3uParsed) return;

        mCpsBlocks.clear();
        InputStream cpsInputStream = new ByteArrayInputStream(mCpsContent.getBytes());
        BufferedReader reader = new BufferedReader(new InputStreamReader(cpsInputStream));
        String line;
        StringBuilder m3uBuild = new StringBuilder();


        // Media sequence 0 matches the block numbering from 0, and the VOD type plus the closing
        // ENDLIST tell the player the list is complete.
        m3uBuild.append("#EXTM3U").append("\n")
                .append("#EXT-X-VERSION:3").append("\n")
                .append("#EXT-X-MEDIA-SEQUENCE:0").append("\n")
                .append("#EXT-X-PLAYLIST-TYPE:VOD").append("\n")
                .append("#EXT-X-INDEPENDENT-SEGMENTS").append("\n")
        ;


        CpsBlock currentBlock = null;
        int idx = 0;
        // True between an accepted #EXTINF and its mrt line; a second #EXTINF in that state
        // replaces currentBlock, so the earlier one is lost.
        boolean inNewBlockMatching = false;
        String infLine = "";
        while ((line = reader.readLine()) != null) {
            line = StringUtils.trimToEmpty(line);
            if (line.length() == 0) continue;

            if (line.startsWith("#EXT-X-TARGETDURATION")) {
                m3uBuild.append(line).append("\n");

            } else if (line.startsWith("#EXTINF")) {
                if (inNewBlockMatching) {
                    mLogger.warn("still in new block matching, but found new #EXTINF, ignored previous one!");
                }
                long duration = CpsHelper.getCpsDuration(line);
                // A rejected #EXTINF leaves the matching state untouched: the next mrt line is
                // dropped, unless an earlier #EXTINF is still waiting, in which case it pairs with
                // that one.
                if (duration <= 0) {
                    mLogger.warn("get duration 0 from line [%s], ignored!", line);
                    continue;
                }
                //new block started
                inNewBlockMatching = true;
                currentBlock = new CpsBlock();
                currentBlock.setDuration(duration);
                // Kept so the original #EXTINF line is written to the playlist only once its mrt
                // line arrives, keeping durations and segment names aligned.
                infLine = line;
            } else if (line.startsWith("mrt://")) {
                if (inNewBlockMatching) {
                    currentBlock.setUrl(line);
                    currentBlock.setIndex(idx);
                    currentBlock.setMrtUrlInfo(MrtUrlParser.parse(line));
                    mCpsBlocks.add(currentBlock);

                    inNewBlockMatching = false;

                    // Segment names carry only the block index; requests for them come back
                    // through getTsStreamResponse, whose block number must fall inside mCpsBlocks.
                    m3uBuild.append(infLine).append("\n")
                            .append(idx).append(".ts").append("\n");

                    idx++;

                } else {
                    //error status, ignored
                    mLogger.warn("found new mrt line without #EXTINF, ignored!");
                }
            }
        }

        // If reading fails before this point, mM3uParsed stays false, and the next call starts
        // again from a cleared block list.
        m3uBuild.append("#EXT-X-ENDLIST").append("\n");
        mM3uContent = m3uBuild.toString();
        mM3uParsed = true;

    }

    /**
     * The same listener serves the repeat controller, the MRT client and mLogContainer; events
     * raised before it is set are dropped by the LogContainer callback.
     */
    public void setOnProxyInfoListener(CpsOnProxyInfoListener onProxyInfoListener) {
        mOnProxyInfoListener = onProxyInfoListener;
        mRepeatController.setRequestFailedHandlerForUnavailableWhenException(onProxyInfoListener);
        mMrtClient.setOnProxyInfoListener(onProxyInfoListener);
    }


    /**
     * Records the request for diagnostics, then hands the work to the repeat controller at
     * REPORT_REPEAT_ONLY level; the real serving happens in the executor from createExecutor.
     */
    @SuppressLint("SimpleDateFormat")
    public StreamResponse getTsStreamResponse(final int sessionId, final String targetUrl, final long httpRequestBegin, final long httpRequestEnd, final ForkedStream forkedStream, final Func0<Boolean> isDisconnectedFunc) throws IOException {

        int seq = CpsHelper.getCpsBlockSeq(targetUrl);
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe and
        // segment requests can run concurrently.
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        mTsRequestLog.add(seq + ".ts" + "@" + format.format(new Date()));

        addCpsInfo(sessionId, "request_ts", getTsRequestDesc());


        HttpConnectionRepeatController.RequestCtrlInfo requestCtrlInfo = new HttpConnectionRepeatController.RequestCtrlInfo(targetUrl, httpRequestBegin, httpRequestEnd);

        return mRepeatController.exec(
                requestCtrlInfo,
                HttpConnectionRepeatController.CtrlLevel.REPORT_REPEAT_ONLY,
                createExecutor(sessionId, targetUrl, httpRequestBegin, httpRequestEnd, forkedStream, isDisconnectedFunc)
        );

    }

    /**
     * Adapts createTsStreamResponse to the repeat controller: exec produces the response, and the
     * other methods let the controller read its status and ask whether the client has gone.
     */
    private HttpConnectionRepeatController.Executor<StreamResponse> createExecutor(final int sessionId, final String targetUrl, final long httpRequestBegin, final long httpRequestEnd, final ForkedStream forkedStream, final Func0<Boolean> isDisconnectedFunc) {
        return new HttpConnectionRepeatController.Executor<StreamResponse>() {
            @Override
            public StreamResponse exec() throws IOException {
                return createTsStreamResponse(sessionId, targetUrl, httpRequestBegin, httpRequestEnd, forkedStream);
            }

            public boolean isDisconnected() throws IOException {
                return isDisconnectedFunc.call();
            }

            @Override
            public int getCode(StreamResponse streamResponse) throws IOException {
                return streamResponse.getCode();
            }

            @Override
            public String getMsg(StreamResponse streamResponse) throws IOException {
                return streamResponse.getMessage();
            }
        };
    }

    /**
     * Held while a segment request checks the cache, starts or joins a download and waits for it.
     * Only one request at a time is in that phase, and a second request can block here for as long
     * as the first waits.
     */
    private ReentrantLock mPostDownloadLock = new ReentrantLock();

    /**
     * Serves one segment: a cache hit returns right away, otherwise it downloads or joins a
     * download, waits up to TIME_OUT, and wraps the cached slices in a 200 or 206 response.
     */
    private StreamResponse createTsStreamResponse(final int sessionId, final String targetUrl, final long httpRequestBegin, final long httpRequestEnd, final ForkedStream forkedStream) throws IOException {
        final int seq = CpsHelper.getCpsBlockSeq(targetUrl);
        // Before initCps runs the list is empty, so every request fails here with "block invalid".
        if (seq < 0 || seq >= mCpsBlocks.size()) {
            mLogger.error("request url[%s] out of block index", targetUrl);
            throw new IOException("block invalid!");
        }

        fireProxyInfo();

        mPostDownloadLock.lock();

        // A one-element array, so the anonymous download callbacks can hand their result back to
        // this thread.
        final CacheItem[] cacheItem = new CacheItem[1];
        try {

            // The flag is read before the cache, as the download callbacks cache a block before
            // clearing its flag: a block seen as idle here is found in the cache if it was loaded.
            final boolean inProcess = mCpsBlocks.get(seq).isInProcess();
            cacheItem[0] = getFromCache(seq);
            if (cacheItem[0] != null) {
                //cache hit
                mLogger.info("block[%d] found in cache", seq);
                addCpsInfo(sessionId, "process_ts", String.format(Locale.ENGLISH, "cache hit block[%d]", seq));

                // Preloading still runs on a hit, so playback keeps mPreloadSize blocks ahead of
                // the requested one.
                processPreload(sessionId, seq, forkedStream);
            } else {

                mLogger.info("block[%d] not in cache, begin download", seq);

                // With the client shut down no download can start, so the request fails at once
                // instead of waiting for the timeout.
                if(mMrtClient.isShutdown()){
                    mLogger.error("mrt client is shutdown, can't serve any request!");
                    throw new IOException("mrt client is shutdown");
                }

                final CpsBlock cpsBlock = mCpsBlocks.get(seq);

                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // The flag is set before the task is submitted, so a preload or another request
                // sees the block as busy and does not start a second download of it.
                if (!inProcess) {

                    addCpsInfo(sessionId, "process_ts", String.format(Locale.ENGLISH, "not in progress commit, block[%d]", seq));

                    cpsBlock.setInProcess(true);

                    mExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mMrtClient.download(
                                        sessionId, System.currentTimeMillis(),
                                        cpsBlock,
                                        forkedStream,
                                        new Subscriber<MrtSlice[]>() {

                                            @Override
                                            public void onCompleted() {

                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // The latch is released without a cache item, so the
                                                // waiting request ends in the "download error"
                                                // IOException.
                                                cpsBlock.setInProcess(false);
                                                mLogger.error(e, "download error block[%d]", seq);

                                                addCpsInfo(sessionId, "download_ts", String.format(Locale.ENGLISH, "download error, block[%d]", seq));

                                                countDownLatch.countDown();
                                            }

                                            @Override
                                            public void onNext(MrtSlice[] mrtSlice) {
                                                // The item is stored in the shared array before
                                                // countDown, so the waiting request sees it once
                                                // await returns; the flag is cleared only once the
                                                // block is cached, so waiters find it there.
                                                cacheItem[0] = new CacheItem(seq, mrtSlice);
                                                saveToCache(cacheItem[0]);
                                                cpsBlock.setInProcess(false);

                                                addCpsInfo(sessionId, "download_ts", String.format(Locale.ENGLISH, "download complete, block[%d]", seq));

                                                countDownLatch.countDown();

                                                mLogger.info("cache updated: current [%s]", getCacheDesc());

                                                addCpsInfo(sessionId, "ts_cache", "Cache Info:\n" + getCacheDesc());

                                            }
                                        }
                                );
                            } catch (Exception e) {
                                // Covers a download call that throws; it clears the flag and
                                // releases the latch just as onError does, so the waiter fails
                                // promptly.
                                mLogger.error("download commit error block[%d]", seq);
                                cpsBlock.setInProcess(false);

                                addCpsInfo(sessionId, "download_ts", String.format(Locale.ENGLISH, "post download task error, block[%d]", seq));

                                countDownLatch.countDown();
                            }
                        }
                    });
                } else {
                    // Another download already owns this block, so a pool task polls its flag
                    // every 5 ms and then reads the cache; a failed download leaves nothing
                    // cached, and the request then fails.
                    mLogger.info("block[%d] is in process already, wait for finish!", seq);
                    //sleep until block in process gets a finish

                    addCpsInfo(sessionId, "process_ts", String.format(Locale.ENGLISH, "in progress wait, block[%d]", seq));

                    mExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            while (cpsBlock.isInProcess()) {
                                SystemClock.sleep(5);
                            }
                            cacheItem[0] = getFromCache(seq);

                            addCpsInfo(sessionId, "download_ts", String.format(Locale.ENGLISH, "in progress wait finished, block[%d]", seq));

                            mLogger.info("wait block[%d] process finished, block download success[%s]", seq, cacheItem[0] != null);

                            countDownLatch.countDown();
                        }
                    });
                }

                // Runs after this block's download is submitted but before the wait, so the
                // following blocks download alongside it.
                processPreload(sessionId, seq, forkedStream);

                boolean isTimeout;
                try {
                    // Waits at most TIME_OUT, 87 seconds; an interrupted wait is also reported as
                    // an IOException.
                    isTimeout = !countDownLatch.await(TIME_OUT, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    throw new IOException(e);
                }

                if (isTimeout) {
                    mLogger.debug("wait download timeout block[%d]", seq);
                    addCpsInfo(sessionId, "process_ts", String.format(Locale.ENGLISH, "wait download timeout, block[%d]", seq));

                    throw new IOException(new TimeoutException());
                }

                // Null means the download failed, or the block was not in the cache when the
                // waiting task looked.
                if (cacheItem[0] == null) {
                    throw new IOException(String.format(Locale.ENGLISH, "session[%d] download block[%d] error", sessionId, seq));
                }
            }
        } finally {
            mPostDownloadLock.unlock();
            // Set in finally, so failed and timed-out requests also count as the last position for
            // backward-jump detection.
            mLastBlockSeq = seq;
        }

        addCpsInfo(sessionId, "process_ts", String.format(Locale.ENGLISH, "process complete, feed the client, block[%d]", seq));

        // Offsets count into the block's slices joined end to end. Example: 1000 bytes with begin
        // 200 gives length 800, code 206 and "bytes 200-999/1000"; a negative begin is treated as
        // 0, giving the full 1000 bytes and code 200.
        return new StreamResponse() {

            private String contentType = "video/mpegts";
            private long totalLength = cacheItem[0].dataSize();
            private long contentLength = totalLength - Math.max(httpRequestBegin, 0);

            public String getProtocol() {
                return "HTTP/1.1";
            }

            @Override
            public long getContentLength() throws IOException {
                return contentLength;
            }

            @Override
            public int getCode() throws IOException {
                return httpRequestBegin > 0 ? 206 : 200;
            }

            @Override
            public String getMessage() throws IOException {
                return "OK";
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // Each call builds a new stream over the cached slices, starting at the requested
                // begin offset.
                return CpsHelper.getInputStreamFromMrtSlice(cacheItem[0].data, httpRequestBegin);
            }

            public Map<String, List<String>> getHeaders() {
                Map<String, List<String>> m = new HashMap<>();
                m.put("Content-Type", Collections.singletonList(contentType));
                m.put("Content-Length", Collections.singletonList(String.valueOf(contentLength)));
                m.put("Connection", Collections.singletonList("close"));
                m.put("Content-Range", Collections.singletonList(String.format(Locale.ENGLISH, "bytes %d-%d/%d", Math.max(httpRequestBegin, 0), totalLength - 1, totalLength)));
                return m;
            }

            public String getContentType() {
                return contentType;
            }

            @Override
            public boolean isChunked() {
                return false;
            }

            @Override
            public void close() throws IOException {

            }
        };

    }

    /**
     * First cancels downloads behind the playback position, plus those far ahead after a backward
     * jump, when the position provider is trusted. It then starts background downloads of the next
     * mPreloadSize blocks.
     */
    private void processPreload(final long sessionId, int seq, final ForkedStream forkedStream) {

        if (mPlayPositionProvider.isTrusted()) {

            if (mPlayPositionProvider != null && mPlayPositionProvider.getPlayPosition() > 0) {
                // getBlockContainsPosition returns the block holding the position; blocks before
                // it are cancelled only when it is past block 0, since there is nothing before
                // block 0.
                int blockBeforeSeq = getBlockContainsPosition(mPlayPositionProvider.getPlayPosition());
                if (blockBeforeSeq > 0) {
                    mLogger.info("try to cancel block before %d", blockBeforeSeq);
                    mMrtClient.cancelBeforeBlocks(mCpsBlocks.get(blockBeforeSeq));
                }
            }

            // When playback jumps back, downloads from mPreloadSize blocks past the new seq onward
            // are cancelled, since the forward preload no longer needs them. Example: seq 4 after
            // 10 with mPreloadSize 3 cancels from block 7 on.
            if (seq < mLastBlockSeq && seq + mPreloadSize < mCpsBlocks.size()) {
                //backward case
                mMrtClient.cancelAfterBlocks(mCpsBlocks.get(seq + mPreloadSize));
            }
        }

        // Preloads up to mPreloadSize blocks after seq, stopping at the last block and skipping
        // blocks that are busy or already cached.
        for (int i = 1; i <= mPreloadSize; i++) {


            if (seq + i >= mCpsBlocks.size()) {
                break;
            }
            final CpsBlock preloadBlock = mCpsBlocks.get(seq + i);
            final int preloadBlockSeq = preloadBlock.getIndex();
            // Busy blocks are skipped so no block is downloaded twice at once; a later request for
            // such a block joins it through the polling branch of createTsStreamResponse.
            if (preloadBlock.isInProcess()) continue;

            if (getFromCache(preloadBlockSeq) != null) {
                continue;
            }

            //request in background
            preloadBlock.setInProcess(true);
            // Preload tasks release no latch; their only output is the cache entry and the cleared
            // flag.
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        mMrtClient.download(
                                sessionId, System.currentTimeMillis(),
                                preloadBlock,
                                forkedStream,
                                new Subscriber<MrtSlice[]>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Clearing the flag lets a later request or preload try
                                        // the block again.
                                        preloadBlock.setInProcess(false);
                                        mLogger.error(e, "download error block[%d]", preloadBlockSeq);
                                        addCpsInfo(sessionId, "download_ts", String.format(Locale.ENGLISH, "download error, block[%d]", preloadBlockSeq));

                                    }

                                    @Override
                                    public void onNext(MrtSlice[] mrtSlice) {
                                        // Cached before the flag clears, the same order as the
                                        // request path, so a request polling the flag finds the
                                        // block in the cache.
                                        saveToCache(new CacheItem(preloadBlockSeq, mrtSlice));
                                        preloadBlock.setInProcess(false);

                                        addCpsInfo(sessionId, "download_ts", String.format(Locale.ENGLISH, "download complete, block[%d]", preloadBlockSeq));

                                        mLogger.info("cache updated: current [%s]", getCacheDesc());

                                        addCpsInfo(sessionId, "ts_cache", "Cache Info:\n" + getCacheDesc());
                                    }
                                }
                        );

                    } catch (Exception e) {
                        mLogger.error("download commit error block[%d]", preloadBlockSeq);
                        preloadBlock.setInProcess(false);
                        addCpsInfo(sessionId, "download_ts", String.format(Locale.ENGLISH, "post download task error, block[%d]", preloadBlockSeq));

                    }
                }
            });
        }
    }

    /**
     * Linear scan over at most mCacheSize items; synchronized because download callbacks write the
     * cache from pool threads.
     */
    private synchronized CacheItem getFromCache(int seq) {
        // A linear scan over at most mCacheSize items, returning the first entry with that block
        // number.
        for (int i = 0; i < mCache.size(); i++) {
            if (mCache.get(i).blockSeq == seq) {
                return mCache.get(i);
            }
        }
        return null;
    }

    private synchronized void saveToCache(CacheItem cacheItem) {
        // FIFO eviction: once mCacheSize items are held the oldest added item is dropped, whatever
        // its block number.
        if (mCache.size() >= mCacheSize) {
            // Example: with mCacheSize 16, the 17th stored item pushes out whichever item was
            // stored first. No check for an existing entry of the same block is made here.
            mCache.popFirst();
        }
        mCache.addLast(cacheItem);
    }


    /**
     * One downloaded block: its index plus the slices the MRT client returned for it.
     */
    private class CacheItem {
        int blockSeq;
        MrtSlice[] data;

        public CacheItem(int blockSeq, MrtSlice[] data) {
            this.blockSeq = blockSeq;
            this.data = data;
        }

        /**
         * Sums the byte lengths of all slices as an int; the result is the total size used for
         * Content-Length and Content-Range.
         */
        public int dataSize() {
            int count = 0;
            for (MrtSlice sliceData : data) {
                count += sliceData.data.length;
            }
            return count;
        }
    }

    /**
     * Produces text such as "size: 2; data: 3/<size>; 4/<size>;", listing cached blocks oldest
     * first.
     */
    private synchronized String getCacheDesc() {
        StringBuilder sb = new StringBuilder();
        sb.append("size: ").append(mCache.size()).append("; ").append("data:");
        for (int i = 0; i < mCache.size(); i++) {
            CacheItem cacheItem = mCache.get(i);
            sb.append(" ").append(cacheItem.blockSeq).append("/").append(PureStringUtils.getDisplayBytesSize(cacheItem.dataSize())).append(";");
        }
        return sb.toString();
    }

    private void fireProxyInfo() {

    }


    public boolean isShutdown() {
        return mIsShutdown;
    }

    /**
     * Clears blocks and cache first, so any later segment request fails the index check. It then
     * stops the client and the pool, whose shutdown refuses new tasks but lets running ones
     * finish. Errors are logged, not thrown.
     */
    public void shutdown() {
        mIsShutdown = true;

        try {
            if (mCpsBlocks != null) mCpsBlocks.clear();

            if (mCache != null) mCache.clear();

            CpsMrtClient mrtClient = this.mMrtClient;
            if (mrtClient != null) {
                mLogger.debug("close mrt client begin");
                mrtClient.shutdown();
                mLogger.debug("close mrt client end");
            }

            if (mExecutorService != null) {
                mExecutorService.shutdown();
                mExecutorService = null;
            }
        } catch (Throwable e) {
            mLogger.error(e, "close cps handler error");
        }
    }


    //region CPS Info

    private LogContainer mLogContainer = new LogContainer(CpsOnProxyInfoListener.CPS_HANDLER_INFO, new LogContainer.Logger() {
        // Forwards each log entry to the listener only while one is set; otherwise the entry is
        // dropped.
        @Override
        public void log(int what, int httpStatus, long nearByteBegin, long targetByteBegin, String infoText) {
            if (mOnProxyInfoListener != null) {
                mOnProxyInfoListener.onProxyInfo(what, httpStatus, nearByteBegin, targetByteBegin, infoText);
            }
        }
    });

    /**
     * Tags the message with the session and event name for the listener, through mLogContainer.
     */
    private void addCpsInfo(long sessionId, String event, String msg) {
        mLogContainer.addSessionLog(sessionId, event, msg);
    }

    /**
     * Example output: "TS Request:\n3.ts@12:05 4.ts@12:09 ", oldest first as the log holds them.
     */
    private String getTsRequestDesc() {
        StringBuilder sb = new StringBuilder();
        sb.append("TS Request:\n");
        for (int i = 0; i < mTsRequestLog.size(); i++) {
            sb.append(mTsRequestLog.get(i)).append(" ");
        }
        return sb.toString();
    }
    //endregion


    //region utils

    public int getBlockContainsPosition(long positionMills) {
        // Returns -1 when no blocks are parsed, and also when the position lies past the total
        // duration.
        if (mCpsBlocks == null || mCpsBlocks.isEmpty()) return -1;

        // Adds up durations until the running end reaches the position. With three 10000-long
        // blocks, 15000 gives block 1, exactly 10000 gives block 0, and any position up to 10000,
        // including zero or a negative one, gives block 0.
        long blockEnd = 0;
        for (int i = 0; i < mCpsBlocks.size(); i++) {
            blockEnd += mCpsBlocks.get(i).getDuration();
            if (blockEnd >= positionMills) return i;
        }

        return -1;

    }

    //endregion


    public static final int TIME_OUT = 87 * 1000;

}
