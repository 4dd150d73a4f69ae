package company.thetool.everything.features.meetings

import company.thetool.everything.ui.kit.Icon

/** Meeting-source plumbing: the lowercase source id → display label + icon, used on rows,
 * the filter menu, and filtering. */
internal object MtgSources {
    /**
     * Desktop ids share their web id's label, which is what lets matches treat them as one source.
     */
    val labels: Map<String, String> = mapOf(
        "google_meet" to "Google Meet",
        "zoom" to "Zoom",
        "zoom_desktop" to "Zoom",
        "microsoft_teams" to "Teams",
        "microsoft_teams_desktop" to "Teams",
        "webex_desktop" to "Webex",
        "facetime" to "FaceTime",
        "slack_huddle" to "Slack huddle",
        "huddle" to "Huddle",
        "iphone" to "In person",
        "in_person" to "In person",
    )

    /** Filter menu: source id → label. */
    val filterOptions: List<Pair<String, String>> = listOf(
        "google_meet" to "Google Meet",
        "zoom" to "Zoom",
        "microsoft_teams" to "Teams",
        "webex_desktop" to "Webex",
        "facetime" to "FaceTime",
        "slack_huddle" to "Slack huddle",
        "iphone" to "In person",
    )

    /**
     * Null for a null id or one not listed in labels.
     */
    fun label(s: String?): String? = s?.let { labels[it] }

    /**
     * Ids without a brand icon, including both in-person ids, get null.
     */
    fun icon(s: String?) = when (s) {
        "zoom", "zoom_desktop" -> Icon.brandZoom
        "google_meet" -> Icon.brandGoogleMeet
        "microsoft_teams", "microsoft_teams_desktop" -> Icon.brandTeams
        "slack_huddle", "huddle" -> Icon.brandSlack
        else -> null
    }

    /** A source matches a filter value when their display labels agree, so ids sharing a
     * label (e.g. "zoom" and "zoom_desktop") match each other. */
    fun matches(s: String?, filter: String): Boolean = s != null && label(s) == label(filter)

    /** In-person recordings come with either the "iphone" or the "in_person" source id. */
    fun isInPerson(s: String?): Boolean = s == "iphone" || s == "in_person"
}
