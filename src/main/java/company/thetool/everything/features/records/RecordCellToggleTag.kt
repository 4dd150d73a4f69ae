/*
 * Passes the row's getId result and the picked option's id to the store's toggleTag.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.PickerOption
import kotlinx.serialization.json.JsonObject

internal suspend fun RecordListStore.RecordCellToggleTag(row: JsonObject, option: PickerOption) {
    toggleTag(getId(row), option.id)
}
