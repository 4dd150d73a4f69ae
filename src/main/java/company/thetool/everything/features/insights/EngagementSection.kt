/*
 * Renders an engagement block: a small spaced-out header, then a grid of four KPI tiles, each
 * showing a value read from cur and, where given, its change against the same key in prev. The
 * class is itself a composable function over ColumnScope, so an instance can be passed wherever
 * column content is expected.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import java.util.Locale

internal class EngagementSection(
    private val cur: J,
    private val prev: J,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text("ENGAGEMENT", style = Type.sans(11.sp, FontWeight.SemiBold, Palette.secondary).copy(letterSpacing = 0.8.sp))
        // Pages per session divides pageviews by sessions only when sessions is positive, so zero
        // shows "0"; 45 pageviews over 10 sessions gives "4.5", with Locale.US keeping the dot.
        // Bounce rate sets invertTone, and this tile shows no change.
        InsightGrid(
            gap = 16.dp,
            items = listOf(
                { WebsiteKpi("Avg session", InsightFormat.duration(cur.get("avg_session_seconds").num), InsightFormat.percentChange(cur.get("avg_session_seconds").num, prev.get("avg_session_seconds").num)) },
                { WebsiteKpi("Bounce rate", "${cur.get("bounce_rate").string ?: "0"}%", InsightFormat.percentChange(cur.get("bounce_rate").num, prev.get("bounce_rate").num), invertTone = true) },
                { WebsiteKpi("Pages / session", if (cur.get("sessions").num > 0) String.format(Locale.US, "%.1f", cur.get("pageviews").num / cur.get("sessions").num) else "0", null) },
                { WebsiteKpi("Identified visitors", InsightFormat.count(cur.get("identified").num), InsightFormat.percentChange(cur.get("identified").num, prev.get("identified").num)) },
            ),
        )
    }
}
