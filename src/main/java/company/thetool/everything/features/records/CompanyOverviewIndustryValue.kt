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

internal class CompanyOverviewIndustryValue(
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
        // Skips only when p3 reports no forced or changed input and the composer is allowed to
        // skip; otherwise the body has to run.
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                2114300872,
                p3,
                -1,
                "company.thetool.everything.features.records.CompanyOverview.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CompanyDetailScreen.kt:315)",
            )
        }
        val industry = record.text("industry")
        val valueStyle = valueStyle
        // Start and end must stay balanced so the cached onSave keeps the same slot on every
        // recomposition.
        p2.startReplaceGroup(-1508653145)
        val scope = scope
        val model = model // resolve OUTSIDE the lambda
        // Rebuilt only when scope or model changes, so RecordInlineText sees one stable callback;
        // an empty entry saves null rather than "".
        val onSave =
            p2.cache(p2.changedInstance(scope) or p2.changed(model)) {
                { value: String -> companyOverviewSave(scope, model, "industry", value.ifEmpty { null }) }
            }
        p2.endReplaceGroup()
        RecordInlineText(
            industry,
            onSave = onSave,
            placeholder = "Add industry...",
            textStyle = valueStyle,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
