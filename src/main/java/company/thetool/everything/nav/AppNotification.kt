package company.thetool.everything.nav

import company.thetool.everything.data.htmlEntityDecoded
import company.thetool.everything.ui.kit.Icon
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single unified-notification inbox row. Snake-case API fields map via
 * [SerialName]; optional fields fall back to defaults when the API omits them.
 */
@Serializable
data class AppNotification(
    val id: String,
    @SerialName("source_type") val sourceType: String = "system",
    @SerialName("doc_id") val docId: String? = null,
    @SerialName("channel_id") val channelId: String? = null,
    @SerialName("entity_type") val entityType: String? = null,
    @SerialName("entity_id") val entityId: String? = null,
    val preview: String? = null,
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val actor: Actor? = null,
    val meta: Meta? = null,
) {
    /**
     * Any read timestamp counts as read, including an empty string; only an absent or null value
     * marks the row unread.
     */
    val isUnread: Boolean get() = readAt == null

    /** True only when the meta explicitly marks the notification as silent. */
    val isSilent: Boolean get() = meta?.silent == true

    /**
     * Social, system and email rows, and any unknown source type, are not mentions, even though
     * the sentence for an unknown type reads like a comment mention.
     */
    val isMention: Boolean get() = sourceType in setOf("doc", "comment", "community")

    /**
     * An empty name is treated the same as a missing one.
     */
    val actorName: String get() = actor?.name?.takeIf { it.isNotEmpty() } ?: "Someone"
    /**
     * A null preview becomes an empty string, so the empty checks below treat missing and blank
     * previews alike.
     */
    private val previewText: String get() = htmlEntityDecoded(preview ?: "")

    /** The sentence describing what happened, per source type. */
    val sentence: String
        get() = when (sourceType) {
            "community" -> "mentioned you in " + (if (previewText.isEmpty()) "chat" else "“$previewText”")
            "social" -> meta?.phrase ?: "engaged with your post"
            "system" -> meta?.phrase ?: "needs your attention"
            "doc" -> "mentioned you in " + (if (previewText.isEmpty()) "a doc" else "“$previewText”")
            "email" -> meta?.phrase ?: "opened your email"
            else -> "mentioned you in " + (if (previewText.isEmpty()) "a comment" else "“$previewText”")
        }

    /** Excerpt shown under the sentence, or null (social/system/email only). */
    val detail: String?
        get() = if (sourceType in setOf("social", "system", "email") && previewText.isNotEmpty()) {
            // Only social excerpts get curly quotes; system and email excerpts are shown bare.
            if (sourceType == "social") "“$previewText”" else previewText
        } else null

    /** Resolve the row's destination href; null = no link. */
    val href: String?
        get() = when (sourceType) {
            "community" -> channelId?.let { "/messaging?channel=$it" }
            "doc" -> docId?.let { "/docs/$it" }
            "email", "comment", "social" -> entityHref(entityType, entityId)
            "system" -> meta?.href?.takeIf { it.isNotEmpty() }
            else -> null
        }

    private fun entityHref(type: String?, id: String?): String? {
        val eid = id ?: return null
        // Both the entity id and its type must be present, and an unrecognised type yields no
        // link; "goal" links to the list and drops the id.
        return when (type ?: return null) {
            "deal" -> "/deals/$eid"
            "goal" -> "/goals"
            "plan" -> "/plans/$eid"
            "video" -> "/videos/$eid"
            "company" -> "/companies/$eid"
            "contact" -> "/people/$eid"
            else -> null
        }
    }

    /** Whether the leading avatar/actor is surfaced (false ⇒ the source icon takes the slot). */
    val wearsAvatar: Boolean
        get() = if (sourceType == "system") meta?.kind in setOf("connection_accepted", "connection_request") else true

    /** The source glyph for rows without a real face-avatar. */
    val badge: Icon?
        get() = when (sourceType) {
            "community" -> Icon.tileMessaging
            "doc" -> Icon.tileDocs
            "comment" -> Icon.message
            "social" -> if (meta?.platform == "x") Icon.brandX else Icon.brandLinkedin
            "email" -> Icon.brandGmail
            else -> null
        }

    /**
     * Every actor field defaults to null, so a partial actor object still decodes.
     */
    @Serializable
    data class Actor(
        val id: String? = null,
        val name: String? = null,
        @SerialName("avatar_url") val avatarUrl: String? = null,
    )

    @Serializable
    data class Meta(
        val phrase: String? = null,
        val href: String? = null,
        val kind: String? = null,
        val platform: String? = null,
        val silent: Boolean? = null,
        // Actionable system notifications: server-resolved CTA label and request status.
        val actionLabel: String? = null,
        val status: String? = null,
    )
}
