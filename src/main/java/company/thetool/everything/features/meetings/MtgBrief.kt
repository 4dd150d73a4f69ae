package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

/**
 * Typed representation of a meeting brief.
 *
 * All fields default so a partial payload doesn't break decoding.
 */
@Serializable
data class MtgBrief(
    val bullets: List<Bullet> = emptyList(),
    val generatedAt: String? = null,
) {
    /**
     * Text defaults to empty so a bullet without text still decodes.
     */
    @Serializable
    data class Bullet(
        val text: String = "",
    )
}
