/*
 * Holds an owner's full name, avatar URL and email, each possibly null.
 */
package company.thetool.everything.features.sequences

data class SeqOwner(
    val fullName: String?,
    val avatarUrl: String?,
    val email: String?,
)
