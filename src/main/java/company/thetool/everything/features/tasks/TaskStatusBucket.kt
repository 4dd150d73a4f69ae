package company.thetool.everything.features.tasks

/**
 * Status tabs. The API only stores granular statuses
 * (`not_started` / `in_progress` / `complete` / `skipped`), so two of the tabs are
 * a client-side grouping over those buckets: Doing = in_progress; Done = complete OR
 * skipped.
 */
enum class TaskStatusBucket(val label: String) {
    Todo("To do"),
    Doing("Doing"),
    Done("Done");

    /**
     * The key is the constant's name, so renaming a constant changes every stored key that byKey
     * resolves.
     */
    val key: String
        get() = name

    companion object {
        /**
         * Matching is exact and case-sensitive.
         */
        fun of(task: TaskItem): TaskStatusBucket = when (task.status) {
            "in_progress" -> Doing
            "complete", "skipped" -> Done
            else -> Todo // not_started + any unknown/legacy value
        }

        /** Key ↔ bucket; null for an unknown key. */
        fun byKey(key: String): TaskStatusBucket? = entries.firstOrNull { it.key == key }
    }
}
