package com.jalbelix.capture.core

import java.time.Instant
import java.time.ZoneOffset
import java.util.TimeZone

/**
 * Tags a capture with zone metadata: the zone id, its offset at the
 * capture instant and the local calendar day at that offset.
 */
data class ZoneStamp(
    val tzId: String,        // zone id, e.g. "Australia/Sydney" or fixed offset "+10:00"
    val offsetMinutes: Int,  // includes DST at the captured instant
    val dayKey: String,      // local yyyy-MM-dd
) {
    companion object {
        fun of(epochMs: Long, tz: TimeZone): ZoneStamp {
            // getOffset returns milliseconds, including DST at this instant; for example, +05:45
            // gives 20700000 ms, which is 345 minutes.
            val offMin = tz.getOffset(epochMs) / 60000
            // The day is computed at the same offset as offsetMinutes, so the two always agree;
            // epoch 0 at +10:00 gives 1970-01-01.
            val day = Instant.ofEpochMilli(epochMs)
                .atOffset(ZoneOffset.ofTotalSeconds(offMin * 60))
                .toLocalDate()
            return ZoneStamp(tz.id, offMin, day.toString())
        }
    }
}
