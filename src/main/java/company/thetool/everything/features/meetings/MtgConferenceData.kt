/*
 * Kotlinx-serializable model of a meeting's conference data, holding entry points and a named
 * conference solution with a typed key.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgConferenceData(
    val entryPoints: List<MtgEntryPoint>? = null,
    val conferenceSolution: Solution? = null,
) {
    @Serializable
    data class Solution(
        val key: Key? = null,
        val name: String? = null,
    ) {
        @Serializable
        data class Key(
            val type: String? = null,
        )
    }
}
