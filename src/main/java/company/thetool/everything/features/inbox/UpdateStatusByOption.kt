/*
 * Suspends while renaming the status identified by option.id to name through InboxStatusBook.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.PickerOption

private suspend fun updateStatus(
    option: PickerOption,
    name: String,
) {
    InboxStatusBook.update(option.id, name = name)
}
