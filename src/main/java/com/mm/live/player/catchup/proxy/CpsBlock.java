package com.mm.live.player.catchup.proxy;

import com.stream.mrt.engine.model.MrtUrlInfo;

/**
 * One block of a CPS file: its mrt url, its index in the playlist and its duration in ms.
 */
public class CpsBlock
{
    private String mUrl;
    /**
     * Index in the playlist the proxy serves, which can differ from the number in the block's mrt
     * url.
     */
    private int mIndex;
    private long mDuration;
    /**
     * Null until set.
     */
    private MrtUrlInfo mMrtUrlInfo;
    // Set and polled from the request and download threads.
    private volatile boolean mInProcess;

    public String getUrl()
    {
        return mUrl;
    }

    public void setUrl(String url)
    {
        mUrl = url;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public void setIndex(int index)
    {
        mIndex = index;
    }

    public long getDuration()
    {
        return mDuration;
    }

    public void setDuration(long duration)
    {
        mDuration = duration;
    }

    public MrtUrlInfo getMrtUrlInfo()
    {
        return mMrtUrlInfo;
    }

    public void setMrtUrlInfo(MrtUrlInfo mrtUrlInfo)
    {
        mMrtUrlInfo = mrtUrlInfo;
    }

    public boolean isInProcess()
    {
        return mInProcess;
    }

    public void setInProcess(boolean inProcess)
    {
        mInProcess = inProcess;
    }
}
