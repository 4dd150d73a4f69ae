/*
 * Renames the status matching the picker option's id, passing the name as a named argument.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.PickerOption

internal suspend fun updateStatusName(option: PickerOption, name: String) {
    InboxStatusBook.update(option.id, name = name)
}
