package company.thetool.everything.features.settings

/**
 * A helper command entry. [needsRecording]/[needsIdle]/[needsFfmpeg] are its
 * preconditions, [confirm] is an optional confirmation prompt, and [supportOnly]
 * limits the command to the support view.
 */
internal data class HelperCommand(
    val id: String,
    val label: String,
    val pending: String,
    val needsRecording: Boolean = false,
    val needsIdle: Boolean = false,
    val needsFfmpeg: Boolean = false,
    val confirm: String? = null,
    val supportOnly: Boolean = false,
)
