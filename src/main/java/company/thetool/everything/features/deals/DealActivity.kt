package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.adaptive
import java.time.Instant
import kotlin.math.floor

/** Shared presentation helpers for deal activity: relative labels, dot tints
 *  and the activity filter. */
object DealActivity {

    /** The activity filter options, in display order, as filter key to label. */
    val filters: List<Pair<String, String>> = listOf(
        "active_7" to "Active (last 7 days)",
        "active_30" to "Active (last 30 days)",
        "stale_14" to "No activity in 14+ days",
        "stale_30" to "No activity in 30+ days",
        "never" to "No activity at all",
    )

    /** Calendar-ish days since `at`, or null when there's no timestamp. */
    fun days(at: String?): Int? {
        val instant = DealFormat.instant(at) ?: return null
        val seconds = Instant.now().epochSecond - instant.epochSecond
        return floor(seconds / 86400.0).toInt()
    }

    /** Relative activity label used on board cards: "Today", "Yesterday", then
     *  the bare count of days / weeks / months / years. Null days (no
     *  activity) read as "No activity". */
    fun label(at: String?): String {
        val d = days(at) ?: return "No activity"
        return when {
            d <= 0 -> "Today"
            d == 1 -> "Yesterday"
            d < 7 -> "$d"
            d < 30 -> "${d / 7}"
            d < 365 -> "${d / 30}"
            else -> "${d / 365}"
        }
    }

    /** Dot tint for the relative time: green within a week, amber within a
     *  month, else the muted hairline. Null days → hairline. */
    @Composable
    fun color(at: String?): Color {
        val d = days(at) ?: return Palette.hairline
        return when {
            d <= 7 -> DealColors.success
            d <= 30 -> Adaptive.current(adaptive(0xF59E0B, 0xFBBF24))
            else -> Palette.hairline
        }
    }

    /** Whether a deal with last activity `at` passes the activity-filter key.
     *  Unknown filter keys match everything. */
    fun matches(at: String?, filter: String): Boolean {
        val d = days(at)
        return when (filter) {
            "active_7" -> d != null && d <= 7
            "active_30" -> d != null && d <= 30
            "stale_14" -> d == null || d >= 14
            "stale_30" -> d == null || d >= 30
            "never" -> d == null
            else -> true
        }
    }
}
