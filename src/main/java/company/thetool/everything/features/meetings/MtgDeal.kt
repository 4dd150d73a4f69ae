/*
 * Serializable deal record with a required id and an optional name and stage.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgDeal(
    val id: String,
    val name: String? = null,
    val stage: String? = null,
)
