/*
 * Renders the company's industry as inline editable text prefilled from the record. Edits go to
 * companyOverviewSave under the industry key, using the caller's scope and model.
 */
package company.thetool.everything.features.records


import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
internal fun CompanyOverviewIndustryValue(record: JsonObject, valueStyle: TextStyle, scope: CoroutineScope, model: RecordDetailModel) {
    // An empty entry saves null rather than "".
    RecordInlineText(
        record.text("industry"),
        onSave = { value: String -> companyOverviewSave(scope, model, "industry", value.ifEmpty { null }) },
        placeholder = "Add industry...",
        textStyle = valueStyle,
    )
}
