/*
 * Formats epoch milliseconds as an ISO local date in the system default zone, or returns blank
 * when the value is zero or negative.
 */
package dev.ralvilin.lockedin

import java.time.Instant
import java.time.ZoneId

// Epoch → yyyy-MM-dd (leeg bij 0 of minder).
internal object LogbookDay : (Long) -> String {
    override fun invoke(ms: Long): String =
        if (ms > 0L) Instant.ofEpochMilli(ms)
            .atZone(ZoneId.systemDefault()).toLocalDate().toString() else ""
}
