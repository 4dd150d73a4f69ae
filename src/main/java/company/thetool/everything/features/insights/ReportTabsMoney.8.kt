package company.thetool.everything.features.insights

// Turns an analytics event name into a readable label; unknown names lose a leading '$' and
// have runs of '_' or '-' replaced by a space.
private fun eventLabel(name: String): String = when (name) {
    "\$autocapture" -> "Click"
    "\$pageview" -> "Page view"
    "\$screen" -> "Screen view"
    else -> name.replace(Regex("^\\$"), "").replace(Regex("[_-]+"), " ")
}
