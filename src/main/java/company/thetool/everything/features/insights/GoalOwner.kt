/*
 * Immutable value holding a kind, a name and a nullable avatar; data class equality compares all
 * three fields.
 */
package company.thetool.everything.features.insights

data class GoalOwner(
    val kind: String,
    val name: String,
    val avatar: String?
)
