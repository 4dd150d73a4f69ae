/*
 * Describes one job board status as a record that kotlinx.serialization can encode and decode.
 */
package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only id must be present; any other missing field takes its default.
 */
@Serializable
data class JobBoardStatus(
    val id: String,
    val value: String = "",
    val label: String = "",
    val color: String? = null,
    @SerialName("sort_order") val sortOrder: Int? = null,
)
