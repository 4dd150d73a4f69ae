/*
 * Serializable data record whose fields all have defaults, so decoded input may omit any of them.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgChapter(
    val title: String = "",
    val start: Double? = null,
    val end: Double? = null,
    val gist: String? = null,
)
