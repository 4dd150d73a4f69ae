/*
 * Reads a task's owner from a JSON object and picks the name to show for them.
 */
package company.thetool.everything.features.tasks

import company.thetool.everything.features.records.text
import kotlinx.serialization.json.JsonObject

data class TaskOwner(
    val id: String,
    val fullName: String?,
    val email: String?,
    val avatarUrl: String?,
) {
    /**
     * Uses the full name first, then the email, then the fixed "Member", so the result is never
     * null.
     */
    val display: String get() = fullName ?: email ?: "Member"

    companion object {
        fun of(json: JsonObject): TaskOwner? {
            // Without an id no owner is built, while each other field may be missing and stays
            // null.
            val id = json.text("id") ?: return null
            return TaskOwner(
                id = id,
                fullName = json.text("full_name"),
                email = json.text("email"),
                avatarUrl = json.text("avatar_url"),
            )
        }
    }
}
