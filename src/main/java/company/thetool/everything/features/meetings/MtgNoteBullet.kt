package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

/** One note bullet; [children] are nested sub-bullets of the same type. */
@Serializable
data class MtgNoteBullet(
    val text: String = "",
    val at: Double? = null,
    val kind: String? = null,
    val children: List<MtgNoteBullet>? = null,
)
