package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.PickerOption

/** Enrolls the contact into an option's sequence. */
internal suspend fun enrollOption(
    option: PickerOption,
    contactId: String,
) {
    // Exceptions from enroll are not caught here; callers handle them.
    InboxQuick.enroll(option, contactId)
}
