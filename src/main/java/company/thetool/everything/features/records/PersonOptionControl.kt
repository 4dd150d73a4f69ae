/*
 * Binds a person option picker to the model, reading the current value from the record and saving
 * each choice through the scope.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
internal fun PersonOptionControl(kind: RecordOptionKind, model: RecordDetailModel, r: JsonObject, key: String, scope: CoroutineScope) =
    RecordOptionControl(
        kind = kind,
        options = model.options(kind),
        value = r.text(key),
        clearable = kind == RecordOptionKind.Department,
        editor = model,
        onSelect = { value -> scope.savePersonProperty(model, key, if (kind == RecordOptionKind.Department) value.orEmpty() else value) },
    )
