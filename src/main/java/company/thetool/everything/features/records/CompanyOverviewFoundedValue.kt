package company.thetool.everything.features.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class CompanyOverviewFoundedValue(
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
        // Skip only when p3 marks nothing forced or changed and the composer is skipping.
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -852919382,
                p3,
                -1,
                "company.thetool.everything.features.records.CompanyOverview.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CompanyDetailScreen.kt:327)",
            )
        }
        // A null from intOf stays null, so the placeholder shows; 1998 displays as "1998".
        val foundedYear = record.intOf("founded_year")?.toString()
        val valueStyle = valueStyle
        // Only a keyboard hint; the save still parses whatever text arrives.
        val keyboardType = KeyboardType.Number
        p2.startReplaceGroup(-1508617653)
        val scope = scope
        val model = model // resolve OUTSIDE the lambda
        // "1998" saves 1998.0; empty or non-numeric text such as "abc" saves null, clearing
        // founded_year.
        val onSave =
            p2.cache(p2.changedInstance(scope) or p2.changed(model)) {
                { value: String -> companyOverviewSave(scope, model, "founded_year", value.toDoubleOrNull()) }
            }
        p2.endReplaceGroup()
        RecordInlineText(
            foundedYear,
            onSave = onSave,
            textStyle = valueStyle,
            placeholder = "Add year...",
            keyboardType = keyboardType,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
