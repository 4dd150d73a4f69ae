/*
 * Asks the record detail model to delete the given source option by its id.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.PickerOption

/** Removes a source option. */
internal suspend fun removeSource(model: RecordDetailModel, option: PickerOption) {
    model.remove(RecordOptionKind.Source, option.id)
}
