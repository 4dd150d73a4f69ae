/*
 * Sets a new color on the status matching the picker option's id, passed as a named argument.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.PickerOption

private suspend fun updateStatusColor(option: PickerOption, color: String) {
    InboxStatusBook.update(option.id, color = color)
}
