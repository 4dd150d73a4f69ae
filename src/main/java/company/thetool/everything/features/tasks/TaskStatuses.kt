package company.thetool.everything.features.tasks

/**
 * The status control's label; unknown statuses fall back to a capitalised,
 * space-separated form.
 */
object TaskStatuses {

    /**
     * Unknown values get only their first letter capitalised, e.g. in_review becomes "In review".
     */
    fun label(status: String): String = when (status) {
        "not_started" -> "Not Started"
        "in_progress" -> "In Progress"
        "complete" -> "Complete"
        "skipped" -> "Skipped"
        else -> status.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }
}
