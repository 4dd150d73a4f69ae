package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.rememberComposableLambda
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Column content with the Employees, Founded and Type rows; all three share one value style, scope
 * and model.
 */
internal class CompanyOverviewInfoCard(
    private val record: JsonObject,
    private val scope: CoroutineScope,
    private val model: RecordDetailModel,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(
        p1: ColumnScope,
        p2: Composer,
        p3: Int,
    ) {
        // Skip only when p3 marks nothing forced or changed and the composer can skip.
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -4383128,
                p3,
                -1,
                "company.thetool.everything.features.records.CompanyOverview.<anonymous>.<anonymous>.<anonymous> (CompanyDetailScreen.kt:319)",
            )
        }
        // Built here and passed to every row so the three values render with the same size and
        // colour.
        val valueStyle =
            Type.sans(
                14.sp,
                color =
                    Palette.ink
                        .copy(alpha = 0.8f),
            )
        // Each key equals the trace key inside its value class; keys must differ per row so each
        // remembered lambda keeps its own slot.
        RecordInfoRow(
            "Employees",
            rememberComposableLambda(
                -1468883775,
                true,
                CompanyOverviewEmployeesValue(record, valueStyle, scope, model),
            ),
        )
        RecordInfoRow(
            "Founded",
            rememberComposableLambda(
                -852919382,
                true,
                CompanyOverviewFoundedValue(record, valueStyle, scope, model),
            ),
        )
        RecordInfoRow(
            "Type",
            rememberComposableLambda(
                -120743927,
                true,
                CompanyOverviewTypeValue(record, valueStyle, scope, model),
            ),
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
