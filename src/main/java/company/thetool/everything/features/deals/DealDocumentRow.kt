/*
 * Holds one deal document row; only the id is never null.
 */
package company.thetool.everything.features.deals

data class DealDocumentRow(
    val id: String,
    val title: String?,
    val status: String?,
    val createdAt: String?,
)
