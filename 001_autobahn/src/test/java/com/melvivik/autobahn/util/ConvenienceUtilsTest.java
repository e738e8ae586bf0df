/*
 * Checks that dates are written in UTC with exactly three fraction digits.
 */
package com.melvivik.autobahn.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class ConvenienceUtilsTest {

    @Test
    void addsMillisecondsOnlyWhenTheFractionIsZero() {
        // 10:00:05 at +02:00 becomes 08:00:05.000Z, and 120 ms at UTC keeps its fraction, written
        // as .120.
        assertEquals("2024-01-02T08:00:05.000Z",
                ConvenienceUtils.appendMissingMilliSecondPrecisionToDate(ZonedDateTime.of(2024, 1, 2, 10, 0, 5, 0, ZoneOffset.ofHours(2))));
        assertEquals("2024-01-02T10:00:05.120Z",
                ConvenienceUtils.appendMissingMilliSecondPrecisionToDate(ZonedDateTime.of(2024, 1, 2, 10, 0, 5, 120_000_000, ZoneOffset.UTC)));
    }
}
