/*
 * Defines a serializable short-link record with derived display text, plus two composables that
 * render a link's recent clicks and a fixed explanation of what the link does. Decoded JSON
 * becomes CodeLinkItem, whose audience, kind and shortDisplay properties are computed on each read
 * from the stored fields. Recent takes a list of click rows and a link and builds one line per row
 * from the row's keys, and Provenance reads only contact_id and audience. Neither composable holds
 * state, and both draw whatever they are given.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.support.SupportFormat
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.webCard
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Snake-case property names match the JSON keys directly, and the fields with defaults may be
 * absent from the payload.
 */
@Serializable
data class CodeLinkItem(
    val id: String,
    val code: String,
    val label: String = "",
    val source: String = "other",
    val contact_id: String? = null,
    val org_name: String? = null,
    val tag: String? = null,
    val active: Boolean,
    val clicks: Int,
    val unique_clicks: Int,
    val last_clicked_at: String? = null,
    val created_at: String,
    val canonical_company_name: String? = null,
) {
    /**
     * shortDisplay and abs build the same host and code, but abs adds the https scheme, so abs
     * gives a full URL and shortDisplay gives display text.
     */
    val shortDisplay: String get() = "go.links.example/$code"
    fun abs(): String = "https://go.links.example/$code"

    /** What the link is attached to. */
    val audience: String get() = label.ifEmpty {
        // A non-empty label always wins. Otherwise a contact_id of "id:abc" gives "abc", while
        // "id:" strips to empty, becomes null and falls through to "General".
        contact_id?.removePrefix("id:")?.ifEmpty { null } ?: "General"
    }

    /**
     * Recomputed on every read from source, so an unknown source such as "other" shows as "Link".
     */
    val kind: String get() = sourceLabel(source)

    companion object {
        // The match is exact and case-sensitive, so null or any unlisted value falls to the else
        // branch.
        fun sourceLabel(s: String?): String = when (s) {
            "email_signature" -> "Email signature"
            "event_qr" -> "Event QR"
            "qr" -> "QR"
            "website" -> "Website"
            "social" -> "Social"
            else -> "Link"
        }
    }
}

/**
 * These private wrappers give the JSON shapes around links: a list, a create body, a created
 * result, a detail with raw click elements, an ok flag and a string-to-string map.
 */
@Serializable private data class LinksList(val links: List<CodeLinkItem> = emptyList())
/**
 * The create body uses the same defaults as CodeLinkItem for label and source, so an omitted field
 * serializes to the same value.
 */
@Serializable private data class LinkCreate(val code: String = "", val label: String = "", val source: String = "other", val contact_id: String? = null)
@Serializable private data class LinkCreated(val link: CodeLinkItem)
@Serializable private data class LinkDetail(val link: CodeLinkItem, val clicks: List<JsonElement> = emptyList())
@Serializable private data class LinkOk(val ok: Boolean)
@Serializable private data class LinkByteLink(val links: Map<String, String> = emptyMap())

/**
 * Shows at most 50 clicks, or a hint that uses the link's shortDisplay when there are none.
 */
@Composable
internal fun Recent(clicks: List<SJ>, link: LinkItem) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GrowthSectionTitle("Recent clicks")
        Column(modifier = Modifier.webCard(14.dp)) {
            if (clicks.isEmpty()) {
                Text("No clicks yet. Share ${link.shortDisplay} and they show up here.", style = Type.sans(13.sp, color = Palette.Secondary))
            } else {
                // The hairline divider is drawn before every row except the first, so there is
                // none above the top row or below the last.
                clicks.take(50).forEachIndexed { idx, j ->
                    if (idx > 0) Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(0.5.dp).background(Palette.Hairline))
                    // The name is chosen in priority order: contact name, then company, then org,
                    // then an anonymous label split on is_unique.
                    val name = j["contact_name"].text
                        ?: (j["company_name"].text?.let { "Someone at $it" })
                        ?: (j["org_name"].text?.let { "Someone at $it" })
                        ?: (if (j["is_unique"].isTrue) "Anonymous" else "Anonymous (repeat)")
                    // A row counts as unknown only when contact_id, company_id and org_name are
                    // all null, and unknown names are drawn in the secondary colour.
                    val known = !(j["contact_id"].isNull && j["company_id"].isNull && j["org_name"].isNull)
                    // Source label, then device/browser and city/country, skipping empty parts.
                    val context = listOf(LinkItem.sourceLabel(j["source"].text),
                        listOfNotNull(j["device_type"].text?.replaceFirstChar { it.uppercase() }, j["browser"].text).joinToString(", "),
                        listOfNotNull(j["city"].text, j["country"].text).joinToString(", ")).filter { it.isNotEmpty() }
                    // With source "qr", device_type "mobile" and no browser or location, the
                    // context list is ["QR", "Mobile"] and shows as "QR · Mobile".
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Medium weight marks only rows with a contact_id, separately from the
                            // known colour rule.
                            Text(name, style = Type.sans(14.sp, fontWeight = if (j["contact_id"].isNull) FontWeight.Normal else FontWeight.Medium, color = if (known) Palette.Ink else Palette.Secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(context.joinToString(" · "), style = Type.sans(12.sp, color = Palette.Secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // When there is no clicked_at text, the time column is left out instead of
                        // showing a placeholder.
                        j["clicked_at"].text?.let { Text(SupportFormat.relative(it), style = Type.sans(12.sp, color = Palette.Secondary)) }
                    }
                }
            }
        }
    }
}


/**
 * Static explanatory card, and the only link-specific text is the opening sentence.
 */
@Composable
internal fun Provenance(link: CodeLinkItem) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        GrowthSectionTitle("What this link does")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth().webCard().padding(16.dp)) {
            // When contact_id is set, audience still prefers label, so the sentence names the
            // label if one exists.
            val audience = if (link.contact_id != null) "Attached to " + link.audience else "General link"
            Text("Shortcode $audience. Anyone who taps it is redirected. No form, no paywall. The destination fixes the interest; this is the *who* and the channel, so clicks stay attributable to the right moment.", style = Type.sans(13.sp, color = Palette.Secondary))
            // Each bullet is a fixed-width asterisk next to wrapping text, so wrapped lines stay
            // indented under the text.
            listOf("It identifies only the link and the click, not name, phone, or payment data.", "A personal link is stable for that link and contact, so repeated taps from the same device don't inflate the count.", "Pasteable anywhere: socials, message signatures, a thank-you note.", "Per-contact links attribute later engagement if that contact becomes a customer.").forEach { line ->
                Row(Modifier.padding(start = 4.dp), verticalAlignment = Alignment.Top) {
                    Text("*", style = Type.sans(13.sp, fontWeight = FontWeight.SemiBold, color = Palette.Ink), modifier = Modifier.width(14.dp))
                    Text(line, style = Type.sans(13.sp, color = Palette.Secondary))
                }
            }
        }
    }
}
