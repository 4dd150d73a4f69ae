/*
 * Immutable record of one support comment; author name and avatar URL default to null when
 * omitted.
 */
package company.thetool.everything.features.support

data class SupportComment(
    val id: String,
    val ownerId: String,
    val parentCommentId: String?,
    val body: String,
    val resolvedAt: String?,
    val createdAt: String?,
    val authorName: String? = null,
    val authorAvatarUrl: String? = null,
)
