package company.thetool.everything.features.records

import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
internal fun CompanyOverviewFoundedValue(record: JsonObject, valueStyle: TextStyle, scope: CoroutineScope, model: RecordDetailModel) {
    // "1998" saves 1998.0; empty or non-numeric text such as "abc" saves null, clearing
    // founded_year. The number keyboard is only a hint.
    RecordInlineText(
        record.intOf("founded_year")?.toString(),
        onSave = { value: String -> companyOverviewSave(scope, model, "founded_year", value.toDoubleOrNull()) },
        placeholder = "Add year...",
        textStyle = valueStyle,
        keyboardType = KeyboardType.Number,
    )
}
