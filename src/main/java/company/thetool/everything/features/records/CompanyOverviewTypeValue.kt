package company.thetool.everything.features.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class CompanyOverviewTypeValue(
    private val record: JsonObject,
    private val valueStyle: TextStyle,
    private val scope: CoroutineScope,
    private val model: RecordDetailModel,
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(
        p1: RowScope,
        p2: Composer,
        p3: Int,
    ) {
        // Skips only when p3 reports no forced or changed input and the composer allows skipping.
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -120743927,
                p3,
                -1,
                "company.thetool.everything.features.records.CompanyOverview.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CompanyDetailScreen.kt:328)",
            )
        }
        val companyType = record.text("company_type")
        val valueStyle = valueStyle
        // Paired with the end call below; the cached callback lives in this group.
        p2.startReplaceGroup(-1508612373)
        val scope = scope
        val model = model // resolve OUTSIDE the lambda
        // Kept until the scope instance or model changes; an empty entry saves null for
        // company_type, while other text is saved unchanged.
        val onSave =
            p2.cache(p2.changedInstance(scope) or p2.changed(model)) {
                { value: String -> companyOverviewSave(scope, model, "company_type", value.ifEmpty { null }) }
            }
        p2.endReplaceGroup()
        RecordInlineText(
            companyType,
            onSave = onSave,
            placeholder = "e.g. Private",
            textStyle = valueStyle,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
