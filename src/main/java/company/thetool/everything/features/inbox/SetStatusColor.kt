package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.PickerOption

/** Change [option]'s color, leaving the label argument at its default. */
suspend fun setStatusColor(option: PickerOption, color: String) {
    // Only color is passed by name, so update's other arguments keep their defaults.
    InboxStatusBook.update(option.id, color = color)
}
