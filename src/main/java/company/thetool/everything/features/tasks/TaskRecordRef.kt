package company.thetool.everything.features.tasks

/**
 * The person/company/deal a task is about — the subject of the task sentence. The kind
 * decides the route ([path]).
 */
data class TaskRecordRef(
    val id: String,
    val kind: Kind,
    /** The record's display name; for a person, the full name. */
    val name: String?,
    /** Persons only. */
    val firstName: String?,
    /** A person's photo or a company's logo. */
    val imageUrl: String?,
    /** Companies only. */
    val domain: String?,
) {
    enum class Kind { Person, Company, Deal }

    val path: String
        get() = when (kind) {
            Kind.Person -> "/people/$id"
            Kind.Company -> "/companies/$id"
            Kind.Deal -> "/deals/$id"
        }

    companion object {
        /** Subject precedence: contact, then company, then deal. */
        fun of(task: TaskItem): TaskRecordRef? {
            // A task linked to several records is shown by its contact first; a company or deal is
            // used only when nothing ahead of it is set.
            task.contact?.let {
                return TaskRecordRef(it.id, Kind.Person, it.name, it.firstName, it.imageUrl, null)
            }
            task.company?.let {
                return TaskRecordRef(it.id, Kind.Company, it.name, null, it.logoUrl, it.domain)
            }
            task.deal?.let { return TaskRecordRef(it.id, Kind.Deal, it.name, null, null, null) }
            // Null when the task has no contact, company or deal.
            return null
        }
    }
}
