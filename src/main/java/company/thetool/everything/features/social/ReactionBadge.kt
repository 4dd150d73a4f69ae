/*
 * Turns a reaction type string into a display label, an icon and an opaque colour, with a fallback
 * for any type not listed; choices fixes which types are offered and in what order.
 */
package company.thetool.everything.features.social

import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Icon

/**
 * Labels, icons and colours for reaction types.
 */
object ReactionBadge {

    /** The reaction types that can be chosen, in order. */
    val choices: List<String> = listOf(
        "LIKE", "CELEBRATE", "SUPPORT", "LOVE", "INSIGHTFUL", "FUNNY",
    )

    /**
     * Unlisted types are title-cased, so "MAYBE" becomes "Maybe".
     */
    fun label(t: String): String = mapOf(
        "LIKE" to "Like",
        "CELEBRATE" to "Celebrate",
        "SUPPORT" to "Support",
        "LOVE" to "Love",
        "INSIGHTFUL" to "Insightful",
        "FUNNY" to "Funny",
    )[t] ?: t.lowercase().replaceFirstChar { it.uppercase() }

    /**
     * LIKE and any unlisted type get the thumbs-up icon.
     */
    fun icon(t: String): Icon = when (t) {
        "SUPPORT", "APPRECIATION" -> Icon.handshake
        "LOVE", "EMPATHY" -> Icon.heart
        "CELEBRATE" -> Icon.party
        "INSIGHTFUL", "ENTERTAINMENT" -> Icon.lightbulb
        "FUNNY" -> Icon.smile
        "MAYBE" -> Icon.helpCircle
        else -> Icon.thumbsUp
    }

    /**
     * The hex RGB value is ORed with 0xFF000000 for full alpha, e.g. 0x1EA8A5 becomes 0xFF1EA8A5.
     */
    fun color(t: String): Color = Color(
        when (t) {
            "CELEBRATE" -> 0x6DAE4FL
            "SUPPORT", "APPRECIATION" -> 0xDF704DL
            "LOVE", "EMPATHY" -> 0xDF3550L
            "INSIGHTFUL", "ENTERTAINMENT" -> 0xF5BB54L
            "FUNNY" -> 0x1EA8A5L
            "MAYBE" -> 0x9CA3AFL
            else -> 0x0A66C2L
        } or 0xFF000000L,
    )
}
