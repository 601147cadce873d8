/*
 * Logs each step of a block's download within one session, with the milliseconds elapsed since
 * that block's first logged step. t() returns one shared trace per session id, and addTrace()
 * records each block's start time on first sight.
 */
package com.mm.live.player.catchup.proxy;

import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Traces the steps of each block's download in one MRT session, timed from the block's first
 * step.
 */
public class MrtTrace {

    /**
     * Holds one trace per session id, shared by all callers of t().
     */
    private static final Map<Long, MrtTrace> sTraces = new HashMap<>();

    private static Logger sLogger = LoggerFactory.getLogger(MrtTrace.class.getName());

    private long mSessionId;
    private Map<Integer, Long> mBlockBeginTimes = new HashMap<>();

    private MrtTrace(long sessionId) {
        mSessionId = sessionId;
    }

    /**
     * Returns the existing trace for a session id or creates and stores one; synchronized on the
     * class so two threads cannot create two traces for the same session.
     */
    public static synchronized MrtTrace t(long sessionId) {
        MrtTrace trace = sTraces.get(sessionId);
        if (trace == null) {
            trace = new MrtTrace(sessionId);
            sTraces.put(sessionId, trace);
        }
        return trace;
    }

    public synchronized void addTrace(int blockSeq, String step) {
        long now = System.currentTimeMillis();
        Long beginTime = mBlockBeginTimes.get(blockSeq);
        // The first step seen for a block sets its start time, so that step logs +0ms, and a step
        // 250 ms later logs +250ms.
        if (beginTime == null) {
            beginTime = now;
            mBlockBeginTimes.put(blockSeq, now);
        }
        sLogger.debug("session[%d] block[%d] %s +%dms", mSessionId, blockSeq, step, now - beginTime);
    }
}
