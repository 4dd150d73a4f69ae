package company.thetool.everything.features.records


import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
internal fun CompanyOverviewTypeValue(record: JsonObject, valueStyle: TextStyle, scope: CoroutineScope, model: RecordDetailModel) {
    // An empty entry saves null for company_type, while other text is saved unchanged.
    RecordInlineText(
        record.text("company_type"),
        onSave = { value: String -> companyOverviewSave(scope, model, "company_type", value.ifEmpty { null }) },
        placeholder = "e.g. Private",
        textStyle = valueStyle,
    )
}
