/*
 * Saves the picked option's id as the phone status through ProfileSaves.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.PickerOption

private suspend fun updatePhoneStatus(option: PickerOption) { ProfileSaves.phoneStatus(option.id) }
