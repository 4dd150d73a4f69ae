/*
 * Holds an id, a label, optional logo and avatar URLs, and an isUs flag.
 */
package company.thetool.everything.features.records

internal data class Lane(
    val id: String,
    val label: String,
    val logoUrl: String?,
    val avatarUrl: String?,
    val isUs: Boolean,
)
