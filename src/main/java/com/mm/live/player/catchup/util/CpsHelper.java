package com.mm.live.player.catchup.util;

import com.stream.mrt.engine.model.MrtSlice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpsHelper {
    /**
     * Only the number right after "#EXTINF:" counts; "1.2.3" also matches but fails to parse and
     * gives 0.
     */
    private static final Pattern CPS_DURATION = Pattern.compile("^#EXTINF:\\s*([0-9.]+)");
    /**
     * Digits before ".ts" at the start or after a slash: "/12.ts" gives 12, while "a12.ts" does
     * not match.
     */
    private static final Pattern CPS_BLOCK_SEQ = Pattern.compile("(?:^|/)(\\d+)\\.ts(\\?.*)?$");

    /**
     * The duration of an #EXTINF line in ms: "#EXTINF:10.5,title" gives 10500, and 0 when it
     * cannot be parsed.
     */
    public static long getCpsDuration(String line) {
        Matcher matcher = CPS_DURATION.matcher(line);
        try {
            // Seconds to ms, rounded: "9.9999" gives 10000, "0.0005" gives 1.
            return matcher.find() ? Math.round(Double.parseDouble(matcher.group(1)) * 1000) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The block index in a segment path: "/3.ts" and "/3.ts?x=1" give 3, and -1 when it cannot
     * be parsed.
     */
    public static int getCpsBlockSeq(String url) {
        Matcher matcher = CPS_BLOCK_SEQ.matcher(url == null ? "" : url);
        try {
            // Digits beyond the int range throw and give -1.
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The slices' bytes in order from byte begin; a negative begin counts as 0.
     */
    public static InputStream getInputStreamFromMrtSlice(MrtSlice[] slices, long begin) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every slice is copied into one array before the offset is applied.
        for (MrtSlice slice : slices) {
            out.write(slice.data, 0, slice.data.length);
        }
        byte[] data = out.toByteArray();
        // Clamped to the data: 150000 bytes from begin 100 leaves 149900, and a begin past the end
        // leaves an empty stream.
        int offset = (int) Math.min(Math.max(begin, 0), data.length);
        return new ByteArrayInputStream(data, offset, data.length - offset);
    }
}
