/*
 * Holds one labelled group: its id, a preview text and a nullable count.
 */
package company.thetool.everything.features.meetings

private data class Bucket(
    val id: String,
    val label: String,
    val count: Int?,
    val preview: String,
)
