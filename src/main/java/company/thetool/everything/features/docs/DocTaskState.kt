package company.thetool.everything.features.docs

/** The raw states a doc task cycles through. */
enum class DocTaskState(val raw: String) {
    /**
     * of() matches these raw strings, and next and previous undo each other.
     */
    NotStarted("not_started"),
    InProgress("in_progress"),
    Complete("complete");

    /** Cycle forward: → in progress → complete → not started → … */
    val next: DocTaskState
        get() = when (this) {
            NotStarted -> InProgress
            InProgress -> Complete
            Complete -> NotStarted
        }

    /** Cycle backward: not started → complete → in progress → … */
    val previous: DocTaskState
        get() = when (this) {
            NotStarted -> Complete
            InProgress -> NotStarted
            Complete -> InProgress
        }

    companion object {
        /**
         * Returns null for a null or unrecognised raw value.
         */
        fun of(raw: String?): DocTaskState? = entries.firstOrNull { it.raw == raw }
    }
}
