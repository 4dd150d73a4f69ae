/*
 * Renders the company's headquarters as inline editable text. It is prefilled from the record and
 * shows a placeholder when empty, and edits go to companyOverviewSave with the caller's scope and
 * model.
 */
package company.thetool.everything.features.records


import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
internal fun CompanyOverviewHeadquartersValue(record: JsonObject, valueStyle: TextStyle, scope: CoroutineScope, model: RecordDetailModel) {
    // Clearing the field sends null for headquarters instead of an empty string.
    RecordInlineText(
        record.text("headquarters"),
        onSave = { value: String -> companyOverviewSave(scope, model, "headquarters", value.ifEmpty { null }) },
        placeholder = "Add HQ...",
        textStyle = valueStyle,
    )
}
