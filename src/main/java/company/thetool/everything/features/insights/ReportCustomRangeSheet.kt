/*
 * Edits a custom date range in a sheet. A pair of LocalDate values is seeded once from the current
 * period. Each date picker replaces one end of the pair. Apply hands both dates to
 * ReportPeriod.custom, passes the result to model.choosePeriod, and then closes the sheet.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import java.time.LocalDate

/**
 * The period menu's "Custom range…": a first and a last day, starting from the current period's; Apply makes them the
 * reports' period (ReportPeriod.custom puts them in order).
 */
@Composable
internal fun ReportCustomRangeSheet(model: ReportsModel, onDismiss: () -> Unit) {
    // ReportPeriod.days gives two date strings, which are parsed as ISO yyyy-MM-dd. Because
    // remember has no key, the pair is seeded only when the sheet opens, and later changes to
    // model.period do not reset what the user has picked.
    val days = remember { ReportPeriod.days(model.period).let { (a, b) -> mutableStateOf(LocalDate.parse(a) to LocalDate.parse(b)) } }
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        Column(Modifier.padding(horizontal = Metrics.gutter, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Custom range", style = Type.sans(18.sp, FontWeight.SemiBold, Palette.ink))
            // The picker works with a LocalDateTime at midnight and gives one back, and only its
            // date part is kept. Each callback copies the other end from the current pair, so the
            // two edits never overwrite each other.
            BrandDatePicker(days.value.first.atStartOfDay(), { days.value = it.toLocalDate() to days.value.second }, label = "From", parts = DateParts.Date)
            BrandDatePicker(days.value.second.atStartOfDay(), { days.value = days.value.first to it.toLocalDate() }, label = "To", parts = DateParts.Date)
            // Apply is always enabled, even when neither date was changed. The period is chosen
            // before the sheet is dismissed.
            Text(
                "Apply",
                textAlign = TextAlign.Center,
                style = Type.sans(15.sp, FontWeight.SemiBold, Palette.paper),
                modifier = Modifier.fillMaxWidth().clip(capsule).background(Palette.ink)
                    .tap { model.choosePeriod(ReportPeriod.custom(days.value.first, days.value.second)); onDismiss() }
                    .padding(vertical = 12.dp),
            )
        }
    }
}
