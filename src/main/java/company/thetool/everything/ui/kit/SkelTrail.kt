package company.thetool.everything.ui.kit

/**
 * The kind of trailing widget a skeleton row reserves space for; only its reserved width matters
 * for a stable skeleton. `None` for rows with no trailing widget at all.
 */
enum class SkelTrail { None, Date, Chip, Chevron, Toggle, Value, Button }
