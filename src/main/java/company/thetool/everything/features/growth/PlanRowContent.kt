/*
 * Fills a caller's Row with three parts: a 42dp glyph, a text column weighted to take the leftover
 * width, and a right-aligned progress column. The caller computes total and done. This composable
 * only reads p and company and keeps no state, so the same inputs always give the same row.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.support.SupportFormat
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

// Content of a plan's GrowthListRow: glyph, title and meta line, and progress when the plan has items.
@Composable
internal fun RowScope.PlanRowContent(p: SJ, company: SJ?, total: Int, done: Int) {
    PlanGlyph(p, company, 42.dp)
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(p["title"].text ?: "Untitled plan", style = Type.sans(15.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The meta line joins company name (falling back to p's customer_company_name), a
        // visibility label and a relative update time. Null parts are dropped, so missing fields
        // leave no extra gaps. Any visibility other than "internal", including null, shows
        // External.
        Text(
            listOf(
                company?.get("name")?.text ?: p["customer_company_name"].text,
                if (p["visibility"].text == "internal") "Internal" else "External",
                p["updated_at"].text?.let { SupportFormat.relative(it) },
            ).filterNotNull().joinToString("   "),
            style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)), maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
    if (total > 0) Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Rounds to the nearest whole percent: done 2 of total 3 gives 66.67 and shows 67%. The
        // total > 0 guard above prevents division by zero.
        Text("${Math.round(done * 100.0 / total)}%", style = Type.sans(13.sp, FontWeight.SemiBold, Palette.ink))
        Text("$done/$total", style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.45f)))
    }
}
