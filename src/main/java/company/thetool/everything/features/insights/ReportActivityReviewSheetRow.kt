/*
 * Data for one contact row of the activity review list; name, image, status and relationship may
 * be null.
 */
package company.thetool.everything.features.insights

internal data class ReportActivityReviewSheetRow(
    val contactId: String,
    val name: String?,
    val imageUrl: String?,
    val status: String?,
    val relationship: String?,
    val tracked: Boolean,
    val inbound: Int,
    val outbound: Int,
    val channels: List<String>,
)
