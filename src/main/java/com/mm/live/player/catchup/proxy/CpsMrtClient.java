/*
 * Downloads media blocks through an MrtEngine for callers that supply a block, a forked stream and
 * an rx Subscriber. The first download logs the engine in and blocks until an engine listener
 * callback reports the outcome; later downloads reuse the session id that login stored. Each
 * request is put in a waiting queue before it is sent, retried while the engine refuses it, and
 * taken out again by the download callback that ends it or by a cancel. Slices are copied to the
 * forked stream as they arrive and handed to the subscriber as one array on completion. The latest
 * status line per event type is kept in an ordered map and pushed as one text to the listener.
 */
package com.mm.live.player.catchup.proxy;

import com.stream.core.proxy.proxycommon.ForkedStream;
import com.stream.core.proxy.proxycommon.OnProxyInfoListener;
import com.stream.mrt.engine.MrtBlockTask;
import com.stream.mrt.engine.MrtEngine;
import com.stream.mrt.engine.MrtEngineListener;
import com.stream.mrt.engine.MrtValueProvider;
import com.stream.mrt.engine.ResendStat;
import com.stream.mrt.engine.callback.MrtDownloadCallback;
import com.stream.mrt.engine.model.MrtSlice;
import com.stream.mrt.engine.model.MrtUrlInfo;
import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

import rx.Subscriber;

public class CpsMrtClient {
    /**
     * Bound checked before each add: with six entries waiting, a seventh download first cancels
     * the head of the queue, so the new item joins a queue of five.
     */
    private final int REQUEST_QUEUE_SIZE = 6;
    private Logger logger = LoggerFactory.getLogger(CpsMrtClient.class.getName());
    /**
     * Created with the client and cleared by shutdown; methods copy it into a local before
     * checking it, so the reference they checked is the one they use even if shutdown clears the
     * field meanwhile.
     */
    private MrtEngine mMrtEngine = new MrtEngine();
    /**
     * Set from initModule during login; download captures it per request, onStop compares against
     * it to ignore older sessions, and the queue's log lines use it.
     */
    private long mMrtSessionId = 0L;
    /**
     * Set true by onAuthPassed and false by onStop of the current session or by shutdown; download
     * logs in again whenever it is false.
     */
    private boolean mIsLoggedIn = false;
    private boolean mIsShutdown = false;
    /**
     * True while one thread runs initModule and waits for the auth callback; other callers poll it
     * instead of starting a second login.
     */
    private AtomicBoolean mIsInLogin = new AtomicBoolean(false);

    private MrtValueProvider mProvider;
    private CpsOnProxyInfoListener mOnProxyInfoListener;
    private String mDid;
    private String mAppVer;
    private String mPlatform;

    private final RequestWaitingQueue mWaitingQueue = new RequestWaitingQueue();

    /**
     * A null did becomes an empty string through trimToEmpty; the other values are stored as given
     * and only used when the first download logs in.
     */
    public CpsMrtClient(String did, String appVer, String platform, MrtValueProvider provider) {
        this.mDid = StringUtils.trimToEmpty(did);
        this.mAppVer = appVer;
        this.mPlatform = platform;
        this.mProvider = provider;
    }

    public void setOnProxyInfoListener(CpsOnProxyInfoListener listener) {
        // The listener also gates addMrtInfo, so while it is null no status text is recorded at
        // all.
        this.mOnProxyInfoListener = listener;
    }

    public boolean isShutdown() {
        return mIsShutdown;
    }

    public void shutdown() {
        // The flag is set before the engine is dropped so the login wait loops and the sendRequest
        // retry loop stop; clearing the listener also stops all further status reporting.
        mIsShutdown = true;
        if (mMrtEngine != null) {
            logger.info("close mrt engine begin");
            mMrtEngine.shutdown();
            mMrtEngine = null;
            logger.info("close mrt engine end");
        }
        mIsLoggedIn = false;
        mOnProxyInfoListener = null;
    }

    /**
     * 下载 block
     *
     * @param downloadSessionId  下载会话ID
     * @param beginTime          请求下载的时间
     * @param cpsBlock           下载的block
     * @param forkedStream       分流存储流
     * @param subscriber         结果回调
     * @throws Exception
     */
    public void download(long downloadSessionId, long beginTime, final CpsBlock cpsBlock, final ForkedStream forkedStream,
                         final Subscriber<? super MrtSlice[]> subscriber) throws Exception {
        // Login returns at once if another thread finished logging in while this one was waiting
        // for it.
        if (!mIsLoggedIn) {
            login(downloadSessionId, cpsBlock.getUrl());
        }

        // Shutdown can happen at any time before this point, including while login was skipped, so
        // it is checked after login rather than before.
        if (mIsShutdown) {
            throw new IOException("mrt client is close");
        }

        MrtEngine mrtEngine = mMrtEngine;
        if (mrtEngine == null) {
            throw new IOException("mrt engine is null");
        }

        // Captured once so every trace and callback of this request uses the session it was sent
        // under, even if a later login replaces the field.
        final long mrtSessionId = mMrtSessionId;
        final MrtUrlInfo urlInfo = cpsBlock.getMrtUrlInfo();

        // getExists matches the same block seq with an entry time not later than beginTime: block
        // 42 queued at 1000 and asked again at 1500 is rejected, while an entry stamped 2000 would
        // not block a request stamped 1500.
        QueueItem oldItem = mWaitingQueue.getExists(urlInfo, beginTime);

        if (oldItem != null) {
            logger.warn("MrtBlockSeq[%d] has been in the waiting queue, request session[%d], committed session[%d]",
                    urlInfo.getBlockSeq(), downloadSessionId, oldItem.downloadSessionId);
            throw new IOException("block has been is the queue");
        }

        //加入下载队列
        // Once REQUEST_QUEUE_SIZE requests wait, the oldest is cancelled. The client lock is taken
        // first, as the other cancel paths take it, so both locks are always taken in one order.
        synchronized (this) {
            mWaitingQueue.cancelOverFlow();
        }
        // Added after the overflow check, so the new item can never be the one cancelled for
        // overflow.
        mWaitingQueue.add(downloadSessionId, urlInfo, beginTime);
        logger.info("MrtSession[%d] waiting queue size[%d]", mrtSessionId, mWaitingQueue.size());

        //MrtEngine下载监听
        MrtDownloadCallback mrtDownloadCallback = createCallback(mrtSessionId, beginTime, forkedStream, urlInfo, subscriber);
        //sdk发送请求
        sendRequest(mrtSessionId, urlInfo, beginTime, mrtEngine, mrtDownloadCallback);
    }

    /**
     * 根据block，取消之前的block请求
     */
    public synchronized void cancelBeforeBlocks(CpsBlock cpsBlock) {
        LinkedBlockingQueue<QueueItem> queue = mWaitingQueue.queue;
        for (QueueItem item : queue) {
            if (item.urlInfo.getBlockSeq() < cpsBlock.getMrtUrlInfo().getBlockSeq()) {
                try {
                    cancel(item);
                } catch (IOException e) {
                    logger.error(e, "cancel error[%d]", item.urlInfo.getBlockSeq());
                }
            }
        }
    }

    /**
     * 根据block，取消之后的block请求
     *
     * @param cpsBlock CpsBlock
     */
    public synchronized void cancelAfterBlocks(CpsBlock cpsBlock) {
        LinkedBlockingQueue<QueueItem> queue = mWaitingQueue.queue;
        for (QueueItem item : queue) {
            if (item.urlInfo.getBlockSeq() > cpsBlock.getMrtUrlInfo().getBlockSeq()) {
                try {
                    cancel(item);
                } catch (IOException e) {
                    logger.error(e, "cancel error[%d]", item.urlInfo.getBlockSeq());
                }
            }
        }
    }

    /**
     * 从队列中移除，取消正在请求中的任务
     *
     * @param item Block信息
     */
    private synchronized void cancel(QueueItem item) throws IOException {
        MrtEngine mrtEngine = mMrtEngine;
        if (mrtEngine == null) {
            throw new IOException("cancel error, mrt engine is close");
        }
        if (item == null) {
            return;
        }
        item.isCancel = true;
        try {
            if (mrtEngine.cancelDownload(item.urlInfo) == null) {
                logger.debug("sessionId[%d] mrt queue cancel block[%d] in engine is failed", item.downloadSessionId, item.urlInfo.getBlockSeq());
            } else {
                logger.debug("sessionId[%d] mrt queue cancel block[%d] in engine is successful", item.downloadSessionId, item.urlInfo.getBlockSeq());
            }

            mWaitingQueue.queue.remove(item);
            addMrtInfo(item.downloadSessionId, "request_status", String.format(Locale.ENGLISH, "Cancel: %d %s", item.urlInfo.getBlockSeq(), mWaitingQueue));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * mrt 登录
     *
     * @param downloadSessionId 下载会话ID
     * @param url               下载Block链接
     * @throws IOException
     */
    private void login(final long downloadSessionId, String url) throws Exception {
        // Only one thread claims the login and runs initModule; the others wait for it and return
        // if it succeeded, or loop to try claiming it themselves after a failure.
        while (!mIsShutdown) {
            if (!mIsInLogin.get()) {
                // Logged-in is re-checked under the lock so a late thread returns instead of
                // logging in twice, and compareAndSet lets just one thread claim the login.
                synchronized ("mrt_login") {
                    //检查是否已登陆
                    if (mIsLoggedIn) {
                        return;
                    }

                    if (mIsInLogin.compareAndSet(false, true)) {
                        break;
                    }
                }
            }

            logger.info("wait previous mrt login process begin");
            // Polls every 100 ms until the running login clears its flag or the client shuts down.
            while (mIsInLogin.get() && !mIsShutdown) {
                sleep(100L);
            }
            logger.info("wait previous mrt login process end. isShutDown [%s], isLoggedIn[%s] isInLogin[%s]", mIsShutdown, mIsLoggedIn, mIsInLogin);

            // A failed earlier login leaves this false, so the outer loop lets this thread try to
            // claim the login itself.
            if (mIsLoggedIn)
                return;
        }

        MrtEngine mrtEngine = mMrtEngine;
        if (mrtEngine == null)
            throw new IOException("mrt engine is null");

        // One-element array so the anonymous listener, running on an engine thread, can hand an
        // error back to the thread waiting below.
        final IOException[] loginError = new IOException[1];
        loginError[0] = null;

        // Captured once, so events of this session keep reaching the listener that was set when
        // login began, even if the field is later cleared by shutdown.
        final OnProxyInfoListener listener = mOnProxyInfoListener;
        try {
            mMrtSessionId = mrtEngine.initModule(mDid, url, "", mAppVer, mPlatform, new MrtEngineListener() {
                @Override
                public void onStart(final long sessionId) {
                    addMrtInfo(sessionId, "login", "Login: OnStart[" + sessionId + "]");
                    fireClientInfo(CpsOnProxyInfoListener.MRT_CLIENT_LOGIN_BEGIN, 0, 0, "");
                }

                @Override
                public void onAuthPassed(final long sessionId, final String authInfo) {
                    try {
                        addMrtInfo(sessionId, "login", "Login: OnAuthPassed[" + authInfo + "]");
                        fireClientInfo(CpsOnProxyInfoListener.MRT_CLIENT_LOGIN_END, CpsOnProxyInfoListener.MRT_CLIENT_LOGIN_END_OK, 0, authInfo);
                        // Set before the finally clears mIsInLogin, so the waiting thread finds
                        // the result in place when its poll loop ends.
                        mIsLoggedIn = true;
                    } finally {
                        mIsInLogin.set(false);
                    }
                }

                @Override
                public void onAuthFailed(final long sessionId, final int errorCode, final String errorMsg) {
                    try {
                        addMrtInfo(sessionId, "login", "Login: OnAuthFailed[" + errorMsg + "]");
                        fireClientInfo(CpsOnProxyInfoListener.MRT_CLIENT_LOGIN_END, CpsOnProxyInfoListener.MRT_CLIENT_LOGIN_END_FAILED, errorCode, errorMsg);
                        // Stored before the flag is cleared so the waiter throws this error
                        // instead of the generic failure.
                        loginError[0] = new IOException(String.format(Locale.ENGLISH, "errorCode: %d , errorMsg: %s", errorCode, errorMsg));
                    } finally {
                        mIsInLogin.set(false);
                    }
                }

                @Override
                public void onStop(final long sessionId, final boolean isServerStopped, final int localCode, final int serverCode) {
                    String msg = String.format(Locale.ENGLISH, "OnStop[%d]:%s,%d,%d", sessionId, isServerStopped, localCode, serverCode);
                    addMrtInfo(sessionId, "on_stop", msg);
                    // Stops of an earlier session are ignored so they cannot mark the current
                    // session logged out.
                    if (sessionId != mMrtSessionId) {
                        logger.warn("MrtSession[%d] onStop, but not current session[%d], ignored!", sessionId, mMrtSessionId);
                        return;
                    }

                    try {
                        mIsLoggedIn = false;
                        // Every stop of the current session marks the client logged out so the
                        // next download logs in again; only a server stop is reported and recorded
                        // as an error.
                        if (isServerStopped) {
                            fireClientInfo(CpsOnProxyInfoListener.MRT_CLIENT_STOP, localCode, serverCode, msg);
                            loginError[0] = new IOException(msg);
                        }
                    } finally {
                        mIsInLogin.set(false);
                    }
                }

                //回调 关键事件
                private void fireClientInfo(int eventId, int state, int code, String msg) {
                    // The download session id is narrowed to int for the listener; state and code
                    // carry the login outcome or the stop codes.
                    if (listener != null)
                        listener.onProxyInfo(eventId, (int) downloadSessionId, state, code, msg);
                }
            }, mProvider);
        } catch (Exception e) {
            // A login that throws ends here, so the next call logs in again instead of waiting.
            mIsInLogin.set(false);
            throw e;
        }

        // Waits in 5 ms steps until one of the callbacks clears mIsInLogin or the client shuts
        // down.
        while (!mIsShutdown && mIsInLogin.get()) {
            sleep(5L);
        }


        // An auth failure or a server stop reported during the wait ends the login with that
        // error.
        if (loginError[0] != null) {
            throw loginError[0];
        }

        // Reached when the wait ended by shutdown or by a local stop without an error.
        if (!mIsLoggedIn) {
            throw new IOException("login failed, unknown error");
        }
    }

    /**
     * mrt engine 回调
     *
     * @param mrtSessionId mrt session id
     * @param beginTime    开始时间
     * @param forkedStream 分流流写入
     * @param urlInfo      block信息
     * @param subscriber   结果回调
     * @return MrtDownloadCallback
     */
    private MrtDownloadCallback createCallback(final long mrtSessionId, final long beginTime, final ForkedStream forkedStream, final MrtUrlInfo urlInfo,
                                               final Subscriber<? super MrtSlice[]> subscriber) throws IOException {
        if (mIsShutdown) {
            throw new IOException("mrt client is close.");
        }

        return new MrtDownloadCallback() {
            // Input is in KB: 512 gives "512.0KB", 2048 gives "2.0MB", and exactly 1024 still
            // prints as "1024.0KB".
            private String printSpeed(double speedInKB) {
                if (speedInKB > 1024)
                    return String.format(Locale.ENGLISH, "%.1fMB", speedInKB / 1024.0);
                else
                    return String.format(Locale.ENGLISH, "%.1fKB", speedInKB);
            }

            @Override
            public void onComplete(final MrtBlockTask mrtBlockTask) {
                try {
                    MrtTrace.t(mrtSessionId).addTrace(urlInfo.getBlockSeq(), "ME_COMPLETE");
                    String msg = String.format(Locale.ENGLISH, "OnComplete: block %d (%dms) [ %s | %s | %d parallel ]",
                            urlInfo.getBlockSeq(),
                            System.currentTimeMillis() - beginTime,
                            printSpeed(ResendStat.getLatestBlockSpeedKB()),
                            printSpeed(ResendStat.getAvgSpeedKB()),
                            ResendStat.getParallelRequestCnt());
                    addMrtInfo(mrtSessionId, "on_complete", msg);
                    final OnProxyInfoListener listener = mOnProxyInfoListener;
                    if (listener != null) {
                        listener.onProxyInfo(CpsOnProxyInfoListener.MRT_BLOCK_REQUEST_COMPLETED, (int) mrtSessionId, urlInfo.getBlockSeq(), mrtBlockTask.getReqCnt(), "");
                    }
                    // The slices are delivered only if the entry with this exact beginTime is
                    // still queued; a block that was cancelled and removed meanwhile reaches the
                    // subscriber as an error instead. Holding the client lock keeps this check
                    // from interleaving with the cancel methods, and the finally removes the entry
                    // in either case.
                    MrtSlice[] mrtSlices = mrtBlockTask.getSliceGroup().getSliceTreeMap();
                    synchronized (CpsMrtClient.this) {
                        QueueItem commitItem = mWaitingQueue.get(urlInfo, beginTime);
                        if (commitItem == null) {
                            subscriber.onError(new Exception(String.format(Locale.ENGLISH, "MrtSession[%d] onComplete, block[%d] is not in the waiting queue, ignored", mrtSessionId, mrtBlockTask.getSeq())));
                            return;
                        }
                        subscriber.onNext(mrtSlices);
                        subscriber.onCompleted();
                    }
                } finally {
                    mWaitingQueue.remove(urlInfo, beginTime);
                }
            }

            @Override
            public void onReceived(final MrtSlice mrtSlice) {
                // Only the slice with seq 0 is traced and logged, with the time elapsed since
                // beginTime.
                if (mrtSlice.seq == 0) {
                    MrtTrace.t(mrtSessionId).addTrace(urlInfo.getBlockSeq(), "ME_ON_RECEIVED");
                    addMrtInfo(mrtSessionId, "on_received", String.format(Locale.ENGLISH, "OnReceived: block %d (%dms)", urlInfo.getBlockSeq(), System.currentTimeMillis() - beginTime));
                }

                // Every slice's bytes are copied as they arrive; a write failure is ignored so the
                // download itself continues.
                if (forkedStream != null) {
                    try {
                        forkedStream.write(mrtSlice.data, 0, mrtSlice.data.length);
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }

            @Override
            public void onRetry(final MrtBlockTask mrtBlockTask) {
                // Retries are only reported, with the engine's request count; the queue entry
                // stays in place.
                addMrtInfo(mrtSessionId, "on_retry", String.format(Locale.ENGLISH, "OnRetry: request block %d(%d ms, %d times)", urlInfo.getBlockSeq(), System.currentTimeMillis() - beginTime, mrtBlockTask.getReqCnt()));

                OnProxyInfoListener listener = mOnProxyInfoListener;
                if (listener != null)
                    listener.onProxyInfo(CpsOnProxyInfoListener.MRT_BLOCK_REQUEST_RETRY, (int) mrtSessionId, urlInfo.getBlockSeq(), mrtBlockTask.getReqCnt(), "");
            }

            @Override
            public void onError(final MrtBlockTask mrtBlockTask, final String errorMessage) {
                // The IOException is built and caught here so the subscriber receives one
                // exception carrying block seq, beginTime and the engine's message, and the entry
                // is removed afterwards.
                try {
                    MrtTrace.t(mrtSessionId).addTrace(urlInfo.getBlockSeq(), "ME_ERR1:" + errorMessage);
                    String msg = String.format(Locale.ENGLISH, "Error in download MrtBlock[%d]@%d:%s", mrtBlockTask.getSeq(), beginTime, errorMessage);
                    addMrtInfo(mrtSessionId, "on_error", "OnError: block " + urlInfo.getBlockSeq() + ", " + errorMessage);
                    throw new IOException(msg);
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    mWaitingQueue.remove(urlInfo, beginTime);
                }
            }

            @Override
            public void onCancel(MrtBlockTask mrtBlockTask) {
                // A CancelException rather than a plain error, so callers can tell a cancelled
                // block from a failed one; the entry is removed after the subscriber is told.
                subscriber.onError(new CancelException(String.format(Locale.ENGLISH, "cancel block [%d]", urlInfo.getBlockSeq())));
                mWaitingQueue.remove(urlInfo, beginTime);
            }
        };
    }

    /**
     * 发起一次 MRT request
     *
     * @param mrtSessionId     mrt session
     * @param urlInfo          Block信息
     * @param beginTime        请求开始时间
     * @param mrtEngine        mrt engine
     * @param mrtDownloadCallback 回调
     * @throws IOException
     */
    private void sendRequest(long mrtSessionId, MrtUrlInfo urlInfo, long beginTime, MrtEngine mrtEngine, MrtDownloadCallback mrtDownloadCallback) throws IOException {
        // Runs on the calling thread and returns once the engine accepts the request, not when the
        // download finishes.
        MrtTrace.t(mrtSessionId).addTrace(urlInfo.getBlockSeq(), "ME_BEGIN");
        addMrtInfo(mrtSessionId, "request_status", String.format(Locale.ENGLISH, "Enqueue: %d interval %d|%d %s", urlInfo.getBlockSeq(), ResendStat.getGroupFirstRequestInterval(), ResendStat.getGroupFinalRequestInterval(), mWaitingQueue));

        // Each attempt first checks that the item is still queued and not cancelled, so a cancel
        // issued while the engine refuses the request ends the loop with a CancelException; a
        // shutdown ends it with an IOException.
        while (true) {
            // The lookup needs the exact beginTime, so a cancel that already removed the entry
            // also ends the loop here.
            QueueItem item = mWaitingQueue.get(urlInfo, beginTime);
            if (item == null || item.isCancel) {
                throwCancelException(mrtSessionId, urlInfo, beginTime, item);
            }
            //已在请求队列中
            try {
                if (mIsShutdown) {
                    throw new IOException("mrt client is close");
                }
                boolean succeed = mrtEngine.requestDownload(urlInfo, mrtDownloadCallback);
                // A refused request is retried every 2 ms with no cap; the loop ends only by
                // acceptance, cancel, shutdown or an exception.
                if (!succeed) {
                    sleep(2L);
                    continue;
                }
                addMrtInfo(mrtSessionId, "request", String.format(Locale.ENGLISH, "Request: block %d (%d ms)", urlInfo.getBlockSeq(), System.currentTimeMillis() - beginTime));
                MrtTrace.t(mrtSessionId).addTrace(urlInfo.getBlockSeq(), "ME_REQUEST");
                // Marks the entry as committed, which moves it from q[...] to d[...] in the
                // queue's status text.
                mWaitingQueue.commit(urlInfo, beginTime);
            } catch (Exception e) {
                logger.error(e, "commit block[%d] error", urlInfo.getBlockSeq());
                // Any failure, shutdown included, removes the entry before rethrowing, so the
                // block can be requested again.
                mWaitingQueue.remove(urlInfo, beginTime);
                throw new IOException(e);
            }

            break;
        }
    }

    /**
     * 抛出 取消异常
     *
     * @param mrtSessionId Session
     * @param urlInfo      block信息
     * @param beginTime    开始时间
     * @param item         block信息
     * @throws CancelException 取消异常
     */
    private void throwCancelException(long mrtSessionId, MrtUrlInfo urlInfo, long beginTime, QueueItem item) throws CancelException {
        // Cancels the item first only when it is still present and not flagged; in every case the
        // method ends by throwing CancelException.
        if (item != null && !item.isCancel) {
            try {
                cancel(item);
            } catch (Exception e) {
                logger.error(e, "cancel error");
            }
            logger.debug("session[%d] mrt queue remove 0 %d", mrtSessionId, urlInfo.getBlockSeq());
        }
        throw new CancelException(String.format(Locale.ENGLISH, "Cancel request block[%d]@%d(%dms), is in queue[%s], mrtSessionId[%d]", urlInfo.getBlockSeq(), beginTime, System.currentTimeMillis() - beginTime, item == null, mrtSessionId));
    }

    /**
     * Identified by block seq together with time, the beginTime of the request; isCommitted is set
     * when the engine accepts the request, isCancel when cancel runs.
     */
    private class QueueItem {
        MrtUrlInfo urlInfo;
        long time;
        boolean isCommitted = false;
        boolean isCancel = false;
        long downloadSessionId;

        public QueueItem(MrtUrlInfo urlInfo, long time,long downloadSessionId) {
            this.urlInfo = urlInfo;
            this.time = time;
            this.downloadSessionId = downloadSessionId;
        }

        @Override
        public String toString() {
            return Integer.toString(urlInfo.getBlockSeq());
        }
    }

    /**
     * FIFO of block requests, bounded by REQUEST_QUEUE_SIZE through cancelOverFlow(). An item is
     * added before it is sent, marked committed once the engine accepts it, and removed by a
     * callback or by cancel.
     */
    private class RequestWaitingQueue {
        /**
         * A thread-safe queue with weakly consistent iteration; the outer class also iterates and
         * removes on it directly.
         */
        private LinkedBlockingQueue<QueueItem> queue = new LinkedBlockingQueue<>();

        public int size() {
            return queue.size();
        }

        public synchronized void add(long downloadSessionId,MrtUrlInfo urlInfo, long time) {
            logger.debug("session[%d] mrt queue add %d", downloadSessionId,urlInfo.getBlockSeq());
            queue.offer(new QueueItem(urlInfo, time,downloadSessionId));
        }

        /**
         * Removes the first entry of the same block seq with time not later than the given one:
         * entry (42, 1000) is removed by remove(42, 1500). The status line says Cancel or Request
         * depending on the flag.
         */
        public synchronized QueueItem remove(MrtUrlInfo urlInfo, long time) {
            QueueItem commitItem = null;
            for (QueueItem q : queue) {
                if (q.time <= time && q.urlInfo.getBlockSeq() == urlInfo.getBlockSeq()) {
                    commitItem = q;
                    break;
                }
            }
            if (commitItem != null) {
                logger.debug("session[%d] mrt queue remove %d",mMrtSessionId, urlInfo.getBlockSeq());
                queue.remove(commitItem);
                if (commitItem.isCancel) {
                    addMrtInfo(mMrtSessionId, "request_status", String.format(Locale.ENGLISH, "Cancel: %d %s", urlInfo.getBlockSeq(), mWaitingQueue));
                } else {
                    addMrtInfo(mMrtSessionId, "request_status", String.format(Locale.ENGLISH, "Request: %d %s", urlInfo.getBlockSeq(), mWaitingQueue));
                }
            }
            return commitItem;
        }

        public synchronized QueueItem getExists(MrtUrlInfo urlInfo, long time) {
            QueueItem oldItem = null;
            for (QueueItem q : queue) {
                if (q.time <= time && q.urlInfo.getBlockSeq() == urlInfo.getBlockSeq()) {
                    oldItem = q;
                    break;
                }
            }
            return oldItem;
        }

        /**
         * Cancels the head, the oldest entry added; cancel takes the client lock as well, which is
         * why download takes that lock before calling here.
         */
        public synchronized QueueItem cancelOverFlow() throws IOException {
            QueueItem cancelItem = null;
            if (queue.size() >= REQUEST_QUEUE_SIZE) {
                cancelItem = queue.peek();
                cancel(cancelItem);
            }
            return cancelItem;
        }

        /**
         * Unlike remove and getExists, commit and get need the exact time, so only the entry added
         * by this very request matches.
         */
        public void commit(MrtUrlInfo urlInfo, long time) {
            for (QueueItem q : queue) {
                if (q.time == time && q.urlInfo.getBlockSeq() == urlInfo.getBlockSeq()) {
                    q.isCommitted = true;
                    break;
                }
            }
        }

        public QueueItem get(MrtUrlInfo urlInfo, long time) {
            for (QueueItem q : queue) {
                if (q.time == time && q.urlInfo.getBlockSeq() == urlInfo.getBlockSeq()) {
                    return q;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Walks a copy from newest to oldest into waiting q, committed d and cancelling c
            // groups; an item both committed and cancelled appears in d and c. For 10 committed,
            // 11 cancelled and 12 waiting the text is "q[12] d[10] c[11]", and an empty queue
            // gives "empty".
            StringBuilder queue = new StringBuilder();
            StringBuilder committed = new StringBuilder();
            StringBuilder canceling = new StringBuilder();
            List<QueueItem> copy = new ArrayList<QueueItem>(this.queue);
            for (int i = copy.size() - 1; i >= 0; i--) {
                QueueItem q = copy.get(i);
                if (q.isCancel) {
                    canceling.append(q.urlInfo.getBlockSeq()).append(",");
                }

                if (q.isCommitted) {
                    committed.append(q.urlInfo.getBlockSeq()).append(",");
                }

                if (!q.isCancel && !q.isCommitted) {
                    queue.append(q.urlInfo.getBlockSeq()).append(",");
                }
            }
            StringBuilder msg = new StringBuilder();
            if (queue.length() > 0) {
                queue.setLength(queue.length() - 1);
                msg.append("q[").append(queue.toString()).append("] ");
            }

            if (committed.length() > 0) {
                committed.setLength(committed.length() - 1);
                msg.append("d[").append(committed.toString()).append("] ");
            }
            if (canceling.length() > 0) {
                canceling.setLength(canceling.length() - 1);
                msg.append("c[").append(canceling.toString()).append("] ");
            }

            if (msg.length() > 0) {
                msg.setLength(msg.length() - 1);
                return msg.toString();
            }

            return "empty";
        }
    }

    /**
     * Holds the latest message per event type; putting an existing key replaces its text but keeps
     * its first-insertion position in the LinkedHashMap.
     */
    private Map<String, String> mrtInfos = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private void addMrtInfo(long sessionId, String type, String msg) {
        if (mOnProxyInfoListener == null)
            return;
        // Each message is prefixed with its session id, e.g. "session[7] Request: block 42 (15
        // ms)".
        mrtInfos.put(type, String.format(Locale.ENGLISH, "session[%d] %s", sessionId, msg));

        fireProxyInfo();
    }

    /**
     * Joins all stored messages with newlines, drops the trailing one, and sends the text as one
     * MRT_CLIENT_INFO event with zero ids.
     */
    private void fireProxyInfo() {
        OnProxyInfoListener listener = mOnProxyInfoListener;
        if (listener == null)
            return;
        StringBuilder msg = new StringBuilder();
        for (String m : new ArrayList<>(mrtInfos.values())) {
            msg.append(m).append("\n");
        }
        if (msg.length() > 0) {
            msg.setLength(msg.length() - 1);
        }
        listener.onProxyInfo(CpsOnProxyInfoListener.MRT_CLIENT_INFO, 0, 0, 0L, msg.toString());
    }

    /**
     * An interrupted sleep is swallowed, so the polling loops that call this keep running until
     * their own conditions end them.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            //ignore
        }
    }

}
