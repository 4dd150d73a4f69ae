package company.thetool.everything.features.settings

// Helper commands offered on the desktop integrations screen.
internal val helperCommands = listOf(
    HelperCommand("record_screen", "Record screen", "Starting…", outlined = true, primary = true),
    HelperCommand("record_meeting", "Record the call", "Starting…", outlined = true, primary = true),
    HelperCommand("record_stop", "Stop and upload", "Finishing…", destructive = true),
    HelperCommand(
        "record_cancel", "Discard", "Discarding…", destructive = true,
        confirmPrompt = "Discard this recording? It cannot be recovered.",
    ),
    HelperCommand("doctor", "Re-check", "Checking…"),
    HelperCommand(
        "restart", "Restart helper", "Restarting…",
        confirmPrompt = "Restart the helper on this PC? It stops immediately and the watchdog starts it again, usually within 5 minutes.",
    ),
    HelperCommand("auth_report", "Sign-in report", "Collecting…", supportOnly = true),
)

/**
 * One entry of helperCommands, with a label and a pendingLabel. Each flag is set on its own.
 * outlined defaults to true, so every listed command is outlined, and only the two recording-start
 * commands set primary.
 */
private data class HelperCommand(
    val id: String,
    val label: String,
    val pendingLabel: String,
    val destructive: Boolean = false,
    val outlined: Boolean = true,
    val primary: Boolean = false,
    // Set for anything destructive or consequential enough to ask before running.
    val confirmPrompt: String? = null,
    val supportOnly: Boolean = false,
)
