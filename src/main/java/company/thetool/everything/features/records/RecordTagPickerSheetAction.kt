/*
 * Bundles the tag-picker arguments into a no-argument function object; invoking it forwards them
 * all to runTagPicker on the stored scope.
 */
package company.thetool.everything.features.records

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class RecordTagPickerSheetAction(
    val scope: CoroutineScope,
    val json: JsonObject,
    val entity: RecordEntity,
    val ids: List<String>,
    val onTagged: () -> Unit,
    val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.runTagPicker(json, entity, ids, onTagged, onDismiss)
    }
}
