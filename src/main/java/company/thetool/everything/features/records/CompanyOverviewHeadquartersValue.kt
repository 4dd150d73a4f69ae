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

internal class CompanyOverviewHeadquartersValue(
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
        // Skip only when p3 marks nothing forced or changed and the composer can skip; any other
        // case runs the full body.
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1448490969,
                p3,
                -1,
                "company.thetool.everything.features.records.CompanyOverview.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CompanyDetailScreen.kt:316)",
            )
        }
        val headquarters = record.text("headquarters")
        val valueStyle = valueStyle
        // This group holds the cached callback; both calls must stay paired or later slots shift.
        p2.startReplaceGroup(-1508647829)
        val scope = scope
        val model = model // resolve OUTSIDE the lambda
        // Reused across recompositions until scope or model changes; clearing the field sends null
        // for headquarters instead of an empty string.
        val onSave =
            p2.cache(p2.changedInstance(scope) or p2.changed(model)) {
                { value: String -> companyOverviewSave(scope, model, "headquarters", value.ifEmpty { null }) }
            }
        p2.endReplaceGroup()
        RecordInlineText(
            headquarters,
            onSave = onSave,
            placeholder = "Add HQ...",
            textStyle = valueStyle,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
