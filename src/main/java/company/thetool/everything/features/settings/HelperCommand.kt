package company.thetool.everything.features.settings

/**
 * A helper command entry. [needsRecording]/[needsIdle]/[needsFfmpeg] are its
 * preconditions, [confirm] is an optional confirmation prompt, and [supportOnly]
 * limits the command to the support view.
 */
class HelperCommand(
    val id: String,
    val label: String,
    val pending: String,
    val needsRecording: Boolean = false,
    val needsIdle: Boolean = false,
    val needsFfmpeg: Boolean = false,
    confirm: String? = null,
    val supportOnly: Boolean = false,
    val destructive: Boolean = false,
    val outlined: Boolean = true,
    val primary: Boolean = false,
    // Set for anything destructive or consequential enough to ask before running.
    val confirmPrompt: String? = confirm,
) {
    /** The command's key as the helper takes it. */
    val key: String get() = id

    val pendingLabel: String get() = pending

    /** The confirmation prompt, under either name. */
    val confirm: String? get() = confirmPrompt
}
