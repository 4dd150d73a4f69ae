/*
 * Serializable reminder settings: an optional default flag and an optional list of overrides, each
 * pairing a method string with a minute count.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgReminders(
    val useDefault: Boolean? = null,
    val overrides: List<Override>? = null,
) {
    @Serializable
    data class Override(
        val method: String? = null,
        val minutes: Int? = null,
    )
}
