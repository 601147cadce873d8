package com.stream.mrt.engine;

import com.stream.mrt.engine.callback.MrtDownloadCallback;
import com.stream.mrt.engine.model.MrtSlice;
import com.stream.mrt.engine.model.MrtSliceGroup;
import com.stream.mrt.engine.model.MrtUrlInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the MRT download engine (no registry serves its SDK, and its network is not here).
 * It logs in any non-empty device id and fetches each block over HTTP from the host, port and path
 * of its mrt:// URL, in slices of at most 64 KiB, with up to three requests per block.
 */
public class MrtEngine {
    private static final int MAX_REQUESTS = 3;
    private static final int SLICE_SIZE = 64 * 1024;
    private static final AtomicLong sSessionIds = new AtomicLong();

    private final Map<Integer, MrtBlockTask> mTasks = new HashMap<>();
    private volatile long mSessionId;
    private volatile MrtEngineListener mListener;
    private volatile MrtValueProvider mProvider;

    public long initModule(final String did, String url, String token, String appVer, String platform, final MrtEngineListener listener, MrtValueProvider provider) {
        final long sessionId = sSessionIds.incrementAndGet();
        mSessionId = sessionId;
        mListener = listener;
        mProvider = provider;
        start(new Runnable() {
            @Override
            public void run() {
                listener.onStart(sessionId);
                if (did == null || did.isEmpty()) {
                    listener.onAuthFailed(sessionId, 401, "unknown device");
                } else {
                    listener.onAuthPassed(sessionId, "did=" + did);
                }
            }
        });
        return sessionId;
    }

    public synchronized boolean requestDownload(MrtUrlInfo urlInfo, MrtDownloadCallback callback) {
        if (mTasks.size() >= (Integer) mProvider.val("max_downloader", 3)) {
            return false;
        }
        final MrtBlockTask task = new MrtBlockTask(urlInfo, callback);
        mTasks.put(task.getSeq(), task);
        ResendStat.sParallelRequestCnt = mTasks.size();
        start(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
        return true;
    }

    public Object cancelDownload(MrtUrlInfo urlInfo) {
        MrtBlockTask task = take(urlInfo.getBlockSeq(), null);
        if (task != null) {
            task.cancel();
            task.mCallback.onCancel(task);
        }
        return task;
    }

    public void shutdown() {
        List<MrtBlockTask> tasks;
        synchronized (this) {
            tasks = new ArrayList<>(mTasks.values());
        }
        for (MrtBlockTask task : tasks) {
            cancelDownload(task.mUrlInfo);
        }
        MrtEngineListener listener = mListener;
        if (listener != null) {
            listener.onStop(mSessionId, false, 0, 0);
        }
    }

    /**
     * Removes the block's task, or only the given one when task is not null, so that exactly one
     * of the worker and cancelDownload ends it.
     */
    private synchronized MrtBlockTask take(int seq, MrtBlockTask task) {
        MrtBlockTask current = mTasks.get(seq);
        if (current == null || (task != null && current != task)) {
            return null;
        }
        mTasks.remove(seq);
        ResendStat.sParallelRequestCnt = mTasks.size();
        return current;
    }

    private void download(MrtBlockTask task) {
        String error = null;
        for (int request = 1; request <= MAX_REQUESTS && !task.mCancelled; request++) {
            task.mReqCnt = request;
            if (request > 1) {
                sleep(request == MAX_REQUESTS ? ResendStat.FINAL_REQUEST_INTERVAL : ResendStat.FIRST_REQUEST_INTERVAL);
                task.mCallback.onRetry(task);
            }
            try {
                long begin = System.currentTimeMillis();
                long bytes = fetch(task);
                if (take(task.getSeq(), task) != null) {
                    ResendStat.onBlockDownloaded(bytes, System.currentTimeMillis() - begin);
                    task.mCallback.onComplete(task);
                }
                return;
            } catch (IOException e) {
                error = e.getMessage();
            }
        }
        if (take(task.getSeq(), task) != null) {
            task.mCallback.onError(task, error);
        }
    }

    private long fetch(MrtBlockTask task) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) task.mUrlInfo.getHttpUrl().openConnection();
        task.mConnection = connection;
        try {
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code + " for block " + task.getSeq());
            }
            MrtSliceGroup group = new MrtSliceGroup();
            task.mSliceGroup = group;
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[SLICE_SIZE];
            long bytes = 0;
            int seq = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (task.mCancelled) {
                    throw new IOException("cancelled");
                }
                MrtSlice slice = new MrtSlice(seq++, Arrays.copyOf(buffer, read));
                group.add(slice);
                bytes += read;
                task.mCallback.onReceived(slice);
            }
            return bytes;
        } finally {
            connection.disconnect();
        }
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable, "MrtEngine");
        thread.setDaemon(true);
        thread.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
