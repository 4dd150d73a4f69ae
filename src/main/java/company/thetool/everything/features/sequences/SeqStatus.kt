package company.thetool.everything.features.sequences

/** Display labels for a sequence's status; anything unknown counts as a draft. */
object SeqStatus {
    /**
     * "paused" is shown as "Inactive", not "Paused".
     */
    fun label(status: String): String = when (status) {
        "active" -> "Active"
        "paused" -> "Inactive"
        "archived" -> "Archived"
        else -> "Draft"
    }
}
