/*
 * Checks TimeFormat.format on milliseconds: m:ss under an hour, h:mm:ss from an hour up, and 0:00
 * for negatives.
 */
package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsMinutesAndHours() {
        assertEquals("0:00", TimeFormat.format(0));
        // 61999 ms truncates to 61 seconds.
        assertEquals("1:01", TimeFormat.format(61999));
        assertEquals("1:00:05", TimeFormat.format(3605000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
