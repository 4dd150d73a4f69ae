/*
 * Serializable device record whose missing fields default to null or empty strings, with a derived
 * key.
 */
package company.thetool.everything.features.media

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyDevice(
    val id: String? = null,
    val name: String = "",
    val type: String = "",
    val isActive: Boolean? = null,
    val volumePercent: Double? = null,
) {
    /**
     * Uses name when id is null, so a device without an id still has a key.
     */
    val key: String get() = id ?: name
}
