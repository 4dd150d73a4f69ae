/*
 * Removes the status whose id matches the picker option's id.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.PickerOption

private suspend fun removeStatus(option: PickerOption) {
    InboxStatusBook.remove(option.id)
}
