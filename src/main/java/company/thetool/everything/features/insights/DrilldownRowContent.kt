/*
 * Renders one tappable row per item of shown inside the drilldown sheet's column, using a deal
 * layout or a person layout depending on isDeals. Each row after the first is preceded by an
 * InsightRule, so there is no rule above the first row or below the last. Tapping a row calls
 * onDismiss before nav.open with a /deals/ or /people/ path built from the item's id, so the sheet
 * closes before navigation starts. Missing text falls back to placeholders such as "-" instead of
 * leaving blank slots.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * Contiguous list rows that live inside the drilldown sheet slot.
 * Dividers are inset 52dp to clear the leading avatar/logo.
 */
@Composable
internal fun ColumnScope.DrilldownRowContent(
    shown: List<J>,
    onDismiss: () -> Unit,
    nav: AppNav,
    isDeals: Boolean,
) {
    shown.forEachIndexed { index, j ->
        if (index > 0) {
            InsightRule(indent = 52.dp)
        }
        // The keys cover every captured value, so the lambda is rebuilt when the item, callbacks
        // or mode change and never opens a stale id.
        val onClick = remember(j, onDismiss, nav, isDeals) {
            {
                val id = j.get("id").text
                // With no id a tap does nothing: the sheet stays open and no route opens. For id
                // 42 in deals mode the path is /deals/42.
                if (id != null) {
                    val path = if (isDeals) "/deals/$id" else "/people/$id"
                    onDismiss()
                    nav.open(path)
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tap(pressScale = 0.985f, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (isDeals) {
                // Company logo (image, or a deals icon fallback), then deal name + company/stage, then amount.
                val logo = j.get("company_logo_url").text
                if (logo != null) {
                    InsightCompanyLogo(j.get("company_name").text, logoUrl = logo, size = 30.dp)
                } else {
                    Box(
                        Modifier.size(30.dp).clip(ContinuousShape(9.dp)).background(Palette.oat),
                        contentAlignment = Alignment.Center,
                    ) { IconView(Icon.navDeals, 15.dp, tint = Palette.ink.copy(alpha = 0.7f)) }
                }
                // weight(1f) gives this column all the width left after the 30dp logo and the
                // amount, so long names are cut at one line rather than pushing the amount out of
                // the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    val name = j.get("name").text ?: "Untitled deal"
                    Text(name, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), maxLines = 1)
                    // Only present parts are joined. A company with no stage shows just the
                    // company name with no separator, and when both are null the empty result
                    // becomes "-".
                    val co = listOfNotNull(
                        j.get("company_name").text,
                        j.get("stage").text?.let(InsightFormat::words)
                    ).joinToString(" · ").ifEmpty { "-" }
                    Text(co, style = Type.sans(11.sp, color = Palette.secondary), maxLines = 1)
                }
                // When .double gives null the amount shows "-"; otherwise InsightFormat.currency
                // formats it.
                Text(
                    j.get("amount").double?.let(InsightFormat::currency) ?: "-",
                    style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink),
                )
            } else {
                Avatar(drillName(j), j.get("image_url").text, size = 30.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(drillName(j), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), maxLines = 1)
                    // Unlike the deal row, an empty title and company pair falls back to the email
                    // first, and to "-" only when that is also null.
                    val sub = listOfNotNull(
                        j.get("job_title").text,
                        j.get("company_name").text,
                    ).joinToString(" · ").ifEmpty { j.get("email").text ?: "-" }
                    Text(sub, style = Type.sans(11.sp, color = Palette.secondary), maxLines = 1)
                }
                // A null status adds no trailing text at all, so the weighted column takes the
                // rest of the row.
                j.get("status").text?.let { s ->
                    Text(
                        InsightFormat.words(s).uppercase(),
                        style = Type.sans(10.sp, color = Palette.tertiary).copy(letterSpacing = 0.6.sp),
                    )
                }
            }
        }
    }
}
