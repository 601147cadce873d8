package com.stream.mrt.engine;

/**
 * Stand-in for the MRT engine SDK's download statistics (no registry serves it), kept from the
 * stand-in engine's own HTTP block downloads.
 */
public class ResendStat {
    static final long FIRST_REQUEST_INTERVAL = 100;
    static final long FINAL_REQUEST_INTERVAL = 300;

    private static double sLatestBlockSpeedKB;
    private static long sTotalBytes;
    private static long sTotalMillis;
    static volatile int sParallelRequestCnt;

    static synchronized void onBlockDownloaded(long bytes, long millis) {
        millis = Math.max(millis, 1);
        sLatestBlockSpeedKB = bytes / 1024.0 * 1000 / millis;
        sTotalBytes += bytes;
        sTotalMillis += millis;
    }

    public static synchronized double getLatestBlockSpeedKB() {
        return sLatestBlockSpeedKB;
    }

    public static synchronized double getAvgSpeedKB() {
        return sTotalMillis == 0 ? 0 : sTotalBytes / 1024.0 * 1000 / sTotalMillis;
    }

    public static int getParallelRequestCnt() {
        return sParallelRequestCnt;
    }

    public static long getGroupFirstRequestInterval() {
        return FIRST_REQUEST_INTERVAL;
    }

    public static long getGroupFinalRequestInterval() {
        return FINAL_REQUEST_INTERVAL;
    }
}
