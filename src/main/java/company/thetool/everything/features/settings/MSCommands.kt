/*
 * Holds fixed macOS shell command strings. Three open System Settings security panes through the
 * x-apple.systempreferences URL scheme, and one strips quarantine.
 */
package company.thetool.everything.features.settings

/** Shell commands for granting macOS permissions to the helper app. */
private object MSCommands {
    const val accessibility = "open \"x-apple.systempreferences:com.apple.preference.security?Privacy_Accessibility\""
    const val fullDiskAccess = "open \"x-apple.systempreferences:com.apple.preference.security?Privacy_AllFiles\""
    /**
     * The -dr flags delete the com.apple.quarantine attribute recursively across the whole app
     * bundle.
     */
    const val clearQuarantine =
        "xattr -dr com.apple.quarantine \"/Applications/Everything Helper.app\""
    const val securityPane = "open \"x-apple.systempreferences:com.apple.preference.security\""
}
