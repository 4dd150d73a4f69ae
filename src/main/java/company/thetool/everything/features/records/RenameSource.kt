/*
 * Asks the record detail model to give the given source option a new name.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.PickerOption

/** Renames a source option. */
internal suspend fun renameSource(model: RecordDetailModel, option: PickerOption, name: String) {
    model.rename(RecordOptionKind.Source, option.id, name)
}
