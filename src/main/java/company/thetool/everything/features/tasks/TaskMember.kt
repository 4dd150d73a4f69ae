package company.thetool.everything.features.tasks

/** A workspace member available as a task assignee. */
data class TaskMember(
    val userId: String,
    val profile: TaskOwner?,
) {
    /**
     * Falls back to the email, then to "Member", when no name is available.
     */
    val name: String get() = profile?.fullName ?: profile?.email ?: "Member"
}
