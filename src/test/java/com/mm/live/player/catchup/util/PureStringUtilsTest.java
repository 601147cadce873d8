/*
 * Checks PureStringUtils' formatting helpers by example: trailing slash, clock-style time and
 * sizes with units.
 */
package com.mm.live.player.catchup.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PureStringUtilsTest {

    @Test
    public void fixLastSlashAddsOneTrailingSlash() {
        assertEquals("/", PureStringUtils.fixLastSlash(null));
        assertEquals("/", PureStringUtils.fixLastSlash("/"));
        assertEquals("a/", PureStringUtils.fixLastSlash("a"));
        // Surrounding spaces are trimmed, so the existing slash is kept, not doubled.
        assertEquals("a/", PureStringUtils.fixLastSlash(" a/ "));
    }

    @Test
    public void generateTimeShowsHoursOnlyFromOneHour() {
        // 65000 ms is 1 min 5 s, so there is no hour field; 3725000 ms is 1 h 2 min 5 s.
        assertEquals("01:05", PureStringUtils.generateTime(65000));
        assertEquals("01:02:05", PureStringUtils.generateTime(3725000));
    }

    @Test
    public void displaySizePicksUnitBySize() {
        assertEquals("512B", PureStringUtils.getDisplayBytesSize(512));
        // 1536 bytes is 1.5 KB yet shows "1KB": KB has no decimals.
        assertEquals("1KB", PureStringUtils.getDisplayBytesSize(1536));
        assertEquals(String.format("%1$.2f", 1.5) + "MB", PureStringUtils.getDisplayBytesSize(3 * PureStringUtils.SIZE_MB / 2));
        assertEquals(String.format("%1$.2f", 2.0) + "GB/S", PureStringUtils.getDisplaySpeed(2 * PureStringUtils.SIZE_GB));
    }
}
