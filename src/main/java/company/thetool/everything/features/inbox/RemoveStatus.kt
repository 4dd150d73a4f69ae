/*
 * Deletes a status from the book using only the option's id.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.PickerOption

/** Remove [option]. */
suspend fun removeStatus(option: PickerOption) {
    InboxStatusBook.remove(option.id)
}
