/*
 * Asks the record detail model to change the color of the given source option.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.PickerOption

/** Updates a source option's color. */
internal suspend fun recolorSource(model: RecordDetailModel, option: PickerOption, color: String) {
    model.recolor(RecordOptionKind.Source, option.id, color)
}
