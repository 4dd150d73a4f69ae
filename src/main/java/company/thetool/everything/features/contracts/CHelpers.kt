package company.thetool.everything.features.contracts

import androidx.compose.ui.graphics.Color
import company.thetool.everything.api.Api
import company.thetool.everything.data.Db
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A stored "#RRGGBB" (or "RRGGBB") colour; [fallback] when absent or unreadable. */
fun cHex(hex: String?, fallback: Color): Color {
    val digits = hex?.trim()?.removePrefix("#")?.takeIf { it.length == 6 } ?: return fallback
    return digits.toLongOrNull(16)?.let { Color(it or 0xFF000000) } ?: fallback
}

/** The server's non-empty message for a failed request, otherwise [fallback]. */
fun cMessage(e: Throwable, fallback: String): String = when (e) {
    is CAPI.Failure, is Api.Failure, is Db.Failure -> e.message?.takeIf { it.isNotBlank() } ?: fallback
    else -> fallback
}

/** Dates as the contracts show them. */
object CDate {
    private val longFormat = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

    /** "Mar 4, 2026" in the device's zone; "-" without a date. */
    fun long(date: Instant?): String = date?.atZone(ZoneId.systemDefault())?.format(longFormat) ?: "-"
}
