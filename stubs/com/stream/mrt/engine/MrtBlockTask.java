package com.stream.mrt.engine;

import com.stream.mrt.engine.callback.MrtDownloadCallback;
import com.stream.mrt.engine.model.MrtSliceGroup;
import com.stream.mrt.engine.model.MrtUrlInfo;

import java.net.HttpURLConnection;

/**
 * Stand-in for the MRT engine SDK's block task (no registry serves it): one block's download.
 */
public class MrtBlockTask {
    final MrtUrlInfo mUrlInfo;
    final MrtDownloadCallback mCallback;
    volatile int mReqCnt;
    volatile MrtSliceGroup mSliceGroup = new MrtSliceGroup();
    volatile boolean mCancelled;
    volatile HttpURLConnection mConnection;

    MrtBlockTask(MrtUrlInfo urlInfo, MrtDownloadCallback callback) {
        mUrlInfo = urlInfo;
        mCallback = callback;
    }

    public int getSeq() {
        return mUrlInfo.getBlockSeq();
    }

    public int getReqCnt() {
        return mReqCnt;
    }

    public MrtSliceGroup getSliceGroup() {
        return mSliceGroup;
    }

    void cancel() {
        mCancelled = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
