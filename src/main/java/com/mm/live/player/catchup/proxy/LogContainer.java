package com.mm.live.player.catchup.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the latest message of each event, in the order each event first appeared, and hands all
 * of them, joined by newlines, to the logger on every new message.
 */
public class LogContainer {

    public interface Logger {
        void log(int what, int httpStatus, long nearByteBegin, long targetByteBegin, String infoText);
    }

    private int mWhat;
    private Logger mLogger;
    /**
     * Synchronized and in insertion order: a repeated event replaces its text but keeps its first
     * position.
     */
    private Map<String, String> mLogs = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public LogContainer(int what, Logger logger) {
        mWhat = what;
        mLogger = logger;
    }

    public void addSessionLog(long sessionId, String event, String msg) {
        mLogs.put(event, String.format(Locale.ENGLISH, "session[%d] %s", sessionId, msg));
        // Values are copied under the map's lock before joining, so a concurrent put cannot break
        // the iteration; status and byte positions are always reported as 0.
        mLogger.log(mWhat, 0, 0, 0, StringUtils.join(new ArrayList<>(mLogs.values()), "\n"));
    }
}
