package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

/** The account's meeting-capture sources, plus the ones the user hid. */
@Serializable
data class MtgSourcesResponse(
    val sources: List<MtgSource>? = null,
    val hidden: List<String>? = null,
)
