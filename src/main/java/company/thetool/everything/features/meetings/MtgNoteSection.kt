package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

/**
 * A headed section of meeting notes. Property names are the serialized keys.
 */
@Serializable
data class MtgNoteSection(
    val heading: String = "",
    val bullets: List<MtgNoteBullet> = emptyList(),
)
