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

