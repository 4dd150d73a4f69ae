/*
 * Builds an inbox conversation href from a target and rebuilds a target from an Href by reading
 * back the same query keys.
 */
package company.thetool.everything.features.inbox

import android.net.Uri
import company.thetool.everything.nav.Href

/**
 * Conversation target, encoded to and decoded from an
 * `/inbox/conversations` href.
 */
data class EntityTarget(
    val contactId: String? = null,
    val companyId: String? = null,
    val name: String,
    val imageUrl: String? = null,
    val domain: String? = null,
) {
    fun href(): String {
        val sb = StringBuilder()
        // The name is always written first, so every later parameter can start with "&";
        // Uri.encode escapes "&" and "=" inside values so they cannot split parameters.
        sb.append("/inbox/conversations?name=").append(Uri.encode(name))
        if (contactId != null) sb.append("&contact_id=").append(Uri.encode(contactId))
        if (companyId != null) sb.append("&company_id=").append(Uri.encode(companyId))
        if (imageUrl != null) sb.append("&image=").append(Uri.encode(imageUrl))
        if (domain != null) sb.append("&domain=").append(Uri.encode(domain))
        return sb.toString()
    }

    companion object {
        /**
         * When param yields null for "name", the name falls back to "Conversations"; the other
         * fields stay null.
         */
        fun from(h: Href) = EntityTarget(
            contactId = h.param("contact_id"),
            companyId = h.param("company_id"),
            name = h.param("name") ?: "Conversations",
            imageUrl = h.param("image"),
            domain = h.param("domain"),
        )
    }
}
