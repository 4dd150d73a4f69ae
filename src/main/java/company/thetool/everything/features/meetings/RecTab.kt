/*
 * Lists the recording popup's tabs, each with the label shown for it.
 */
package company.thetool.everything.features.meetings

// ── Recording popup ───────────────────────────────────────────────────────────

internal enum class RecTab(val label: String) {
    Summary("Summary"),
    Notes("Notes"),
    Transcript("Transcript"),
    /**
     * This label differs from the constant's name.
     */
    Actions("Action items"),
}
