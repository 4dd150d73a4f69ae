/*
 * Builds the fixed catalogue of integrations listed in settings and offers lookup by id and the
 * list of category filters. The companion's getters build everything on demand, so `find` and
 * `categories` each make a fresh catalogue and scan it. Entries keep their declared order, and the
 * derived categories follow that order too.
 */
package company.thetool.everything.features.settings

import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.IconAsset

/**
 * `tint` defaults to null. Only a few entries pass an explicit `Color`, and those that do use
 * opaque ARGB literals such as 0xFF1DB954.
 */
data class SettingsIntegration(
    val id: String,
    val name: String,
    val description: String,
    val category: String,
    val icon: IconAsset,
    val tint: Color? = null,
) {
    companion object {
        // When false, the Outlook entry is filtered out of [all].
        const val outlookEnabled = true

        /**
         * A new list is built on every read. The filter short-circuits: while `outlookEnabled` is
         * true it keeps every entry, and when false it drops only id "outlook". Ids are unique,
         * though "claude" and "agent" share the same icon and tint.
         */
        val all: List<SettingsIntegration>
            get() = listOf(
                SettingsIntegration("gmail", "Gmail", "Send, receive, and track email tied to your contacts.", "Email", SG.brandGmail),
                SettingsIntegration("outlook", "Outlook / Microsoft 365", "Sync Outlook mail and calendar alongside Gmail.", "Email", SG.brandOutlook),
                SettingsIntegration("stripe", "Stripe", "Sync products, subscriptions, and payments.", "Finance", SG.brandStripe),
                SettingsIntegration("posthog", "PostHog", "See what each person and company does inside your product, on their pages. Read-only.", "Product", SG.brandPosthog),
                SettingsIntegration("green-invoice", "Green Invoice", "Sync invoices and income records.", "Finance", SG.brandGreenInvoice),
                SettingsIntegration("mercury", "Mercury", "Bank balances, transactions and spend on the Finance page. Request payments and wires, and send invoices through Mercury.", "Finance", SG.brandMercury),
                SettingsIntegration("whatsapp", "WhatsApp", "Message contacts over WhatsApp.", "Messaging", SG.brandWhatsapp),
                SettingsIntegration("imessage", "iMessage/SMS", "Sync and send iMessages through your paired Mac, with text as the fallback.", "Messaging", SG.brandImessage),
                SettingsIntegration("slack", "Slack", "Connect channels and mirror threads to contacts.", "Messaging", SG.brandSlack),
                SettingsIntegration("linkedin", "LinkedIn", "Sync your profile, messages, and posts.", "Sales", SG.linkedin, Color(0xFF0A66C2)),
                SettingsIntegration("x", "X", "Sync your DMs, posts, and profile.", "Sales", SG.x),
                SettingsIntegration("reddit", "Reddit", "Track subreddits, and post, comment and vote as your Reddit account.", "Sales", SG.reddit, Color(0xFFFF4500)),
                SettingsIntegration("google-ads", "Google Ads", "Pull campaign spend, performance and search terms into your reports. Reporting only.", "Marketing", SG.brandGoogleAds),
                SettingsIntegration("claude", "MCP", "Let ChatGPT, Cursor or another agent reach into Everything.", "AI", SG.claude, Color(0xFFD97757)),
                SettingsIntegration("agent", "Agent Harness", "Choose which harness the assistant runs on, on your own computer: Claude Code, Codex or Cursor.", "AI", SG.claude, Color(0xFFD97757)),
                SettingsIntegration("spotify", "Spotify", "Control playback from the sidebar - play, skip, and pick music without leaving.", "Music", SG.spotify, Color(0xFF1DB954)),
                SettingsIntegration("mac-app", "Everything desktop app", "Mac and Windows app for the assistant, dictation and meeting recording - plus iMessage on a Mac.", "Desktop", SG.laptop),
            ).filter { outlookEnabled || it.id != "outlook" }

        /**
         * Linear scan over a freshly built catalogue. It returns null for an unknown id, and for
         * "outlook" while that entry is filtered out.
         */
        fun find(id: String): SettingsIntegration? = all.firstOrNull { it.id == id }

        /**
         * "All" comes first, then `distinct` keeps the first appearance of each category. With the
         * current entries the result is All, Email, Finance, Product, Messaging, Sales, Marketing,
         * AI, Music, Desktop.
         */
        val categories: List<String> get() = listOf("All") + all.map { it.category }.distinct()
    }
}
