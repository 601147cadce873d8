/*
 * Static helpers that format strings for display: they append a trailing slash to a path, turn
 * milliseconds into a clock string, and turn byte counts and speeds into sizes with units.
 */
package com.mm.live.player.catchup.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class PureStringUtils {
    /**
     * Appends one trailing slash unless one is already there. For example, null gives "/", "a"
     * gives "a/", " a/ " gives "a/", and "/" gives "/".
     */
    public static String fixLastSlash(String p) {
        String result = p == null ? "/" : p.trim() + "/";
        int length = result.length();
        // The check looks at the second-to-last character, because a slash was just appended. Only
        // one slash is removed, so "a//" stays "a//".
        if (length > 1 && result.charAt(length - 2) == '/') {
            result = result.substring(0, length - 1);
        }

        return result;
    }

    public static String generateTime(long time) {
        // Milliseconds are truncated to whole seconds. For example, 3725000 gives 1 h 2 m 5 s, so
        // "01:02:05", and 125000 gives "02:05".
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        // Hours are not wrapped, so 100 hours prints as "100:00:00".
        int hours = totalSeconds / 3600;

        return hours > 0 ? String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    public static final long SIZE_GB = 1024 * 1024 * 1024;
    public static final long SIZE_MB = 1024 * 1024;
    public static final long SIZE_KB = 1024;

    public static String getDisplaySpeed(long downSpeed) {
        String displayedSpeed = getDisplayBytesSize(downSpeed);
        if (StringUtils.isEmpty(displayedSpeed)) {
            return "";
        }
        // The unit gets "/S" appended, so 2048 gives "2KB/S".
        return displayedSpeed + "/S";
    }

    public static String getDisplayBytesSize(long bytes) {
        String displayedSize = "";
        if (bytes >= SIZE_GB) {
            displayedSize = String.format("%1$.2f", bytes * 1.0 / SIZE_GB) + "GB";
        } else if (bytes >= SIZE_MB) {
            displayedSize = String.format("%1$.2f", bytes * 1.0 / SIZE_MB) + "MB";
        } else if (bytes >= SIZE_KB) {
            // KB uses integer division, so 1536 gives "1KB". GB and MB keep two decimals, so
            // 1610612736 gives "1.50GB".
            displayedSize = bytes / SIZE_KB + "KB";
        } else {
            // Values under 1024, negative ones included, print as a raw count with "B".
            displayedSize = bytes + "B";
        }

        return displayedSize;
    }
}
