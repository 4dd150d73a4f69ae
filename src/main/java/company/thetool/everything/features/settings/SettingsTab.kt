/*
 * Lists the settings tabs with the query value, label, icon and admin-only flag of each, and maps
 * each tab to the composable that shows it. Screen provides the opened anchor through
 * LocalOpenedAnchor before choosing the screen. of turns a query value back into a tab, and
 * WebRoute decides whether a path is the settings home or a web page.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import company.thetool.everything.nav.WebPage
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset

/** The settings tabs, as `/settings?tab=<raw>` names them, each shown by its app screen. */
enum class SettingsTab(val raw: String, val label: String, val adminOnly: Boolean = false) {
    Profile("profile", "Profile"),
    Security("security", "Security"),
    Notifications("notifications", "Notifications"),
    Tasks("tasks", "Tasks"),
    Workspace("workspace", "Workspace"),
    Team("team", "Team"),
    /**
     * Only Permissions and Billing set adminOnly; every other entry keeps the false default.
     */
    Permissions("permissions", "Permissions", adminOnly = true),
    Billing("billing", "Billing", adminOnly = true),
    Integrations("integrations", "Integrations"),
    Apps("apps", "Apps"),
    CustomDomains("custom-domains", "Custom domains"),
    WebsiteChat("website-chat", "Website chat"),
    Support("support", "Support"),
    Calls("calls", "Calls"),
    Enrichment("enrichment", "Enrichment"),
    WebsiteTracking("website-tracking", "Website tracking"),
    Forms("forms", "Forms");

    /**
     * CustomDomains gives "/settings?tab=custom-domains", and of reads the same raw value back.
     */
    val href: String get() = "/settings?tab=$raw"

    val icon: IconAsset
        get() = when (this) {
            Profile -> Icon.user.asset
            Security -> SG.shield
            Notifications -> Icon.bell.asset
            Tasks -> Icon.tasks.asset
            Workspace -> SG.building
            Team -> Icon.users.asset
            Permissions -> SG.keyRound
            Billing -> SG.creditCard
            Integrations -> SG.plug
            Apps -> SG.blocks
            CustomDomains -> Icon.globe.asset
            WebsiteChat -> SG.messageCircle
            Support -> SG.lifeBuoy
            Calls -> Icon.phone.asset
            Enrichment -> SG.wand
            WebsiteTracking -> SG.mousePointerClick
            Forms -> SG.fileText
        }

    /** The tab's screen, scrolled to [anchor] (a screen that isn't handed it gets it through its SettingsPage). */
    @Composable
    fun Screen(anchor: String?) = CompositionLocalProvider(LocalOpenedAnchor provides anchor) {
        // Notifications, CustomDomains, WebsiteTracking and WebsiteChat get the text "Settings",
        // and Support gets null in place of the anchor, so those screens can reach it only through
        // LocalOpenedAnchor.
        when (this) {
            Profile -> ProfileSettingsScreen(anchor)
            Security -> SecuritySettingsScreen(anchor)
            Tasks -> TasksSettingsScreen(anchor)
            Workspace -> WorkspaceSettingsScreen(anchor)
            Team -> UsersSettingsScreen(anchor)
            Permissions -> PermissionsSettingsScreen(anchor)
            Billing -> BillingSettingsScreen(anchor)
            Integrations -> IntegrationsSettingsScreen(anchor)
            Apps -> AppsSettingsScreen(anchor)
            Notifications -> NotificationsSettingsScreen("Settings")
            CustomDomains -> CustomDomainsSettingsScreen("Settings")
            Support -> SupportSettingsScreen(null)
            WebsiteTracking -> WebsiteTrackingSettingsScreen("Settings")
            WebsiteChat -> WebsiteChatSettingsScreen("Settings")
            Calls -> CallsSettingsScreen(anchor)
            Enrichment -> EnrichmentSettingsScreen(anchor)
            Forms -> FormsSettingsScreen(anchor)
        }
    }

    companion object {
        /**
         * Returns the first entry whose raw matches exactly, or null for an unknown or differently
         * cased value such as "Profile".
         */
        fun of(raw: String): SettingsTab? = entries.firstOrNull { it.raw == raw }
    }
}

/** A settings path opened as a page: the settings home in the app, anything else as the web page. */
@Composable
fun WebRoute(path: String) {
    // The query, fragment and trailing slashes are dropped before the match, so
    // "/settings/?tab=team#x" opens the settings home while "/settings/team" goes to WebPage.
    if (path.substringBefore('?').substringBefore('#').trimEnd('/') == "/settings") SettingsScreen()
    else WebPage(path)
}
