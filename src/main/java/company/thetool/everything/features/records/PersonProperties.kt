/*
 * Lists the contact property keys with their display labels and icons, and decides which keys a
 * record shows or offers to add. autoVisible looks at the record's JSON to decide whether a key
 * appears by default. addable and toggle combine that answer with the user's overrides in
 * RecordPropertyPrefs under the "contact" scope. That preference store is the only state they
 * share. addable reads the force-shown set, and toggle writes either the hidden set or the
 * force-shown set.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.RecordsIcons

import kotlinx.serialization.json.JsonObject

object PersonProperties {
    /**
     * The order of this list sets the order of the options returned by addable. A key with no
     * entry in meta is dropped there by mapNotNull, so every key added here needs a matching meta
     * entry.
     */
    val catalog: List<String> = listOf(
        "company", "email", "status", "persona", "is_partner", "referred_by", "source",
        "department", "tags", "phone", "middle_name", "maiden_name", "second_last_name",
        "suffix", "nickname", "location", "timezone", "local_time", "headline",
        "linkedin_url", "x_handle", "reddit_username", "linkedin_connection", "linkedin_id",
        "linkedin_urn", "sales_nav_urn", "x_followers_count", "x_following_count",
        "x_posts_count", "x_joined_at", "website_url",
    )

    /**
     * Each entry sets either a generic icon or an icon asset. The x_handle asset comes from a map
     * lookup by name, so it is null if that name is absent.
     */
    internal val meta: Map<String, Meta> = mapOf(
        "company" to Meta("Company", asset = RecordsIcons.uiRcBuilding),
        "email" to Meta("Email", icon = Icon.mail),
        "status" to Meta("Status", icon = Icon.sparkles),
        "persona" to Meta("Persona", icon = Icon.user),
        "is_partner" to Meta("Partner", asset = RecordsIcons.uiRcHandshake),
        "referred_by" to Meta("Referred By", asset = RecordsIcons.uiRcAddPerson),
        "source" to Meta("Source", asset = RecordsIcons.uiRcSignpost),
        "department" to Meta("Department", asset = RecordsIcons.uiRcBriefcase),
        "tags" to Meta("Tags", icon = Icon.tag),
        "phone" to Meta("Phone", asset = RecordsIcons.uiRcIphone),
        "middle_name" to Meta("Middle Name", icon = Icon.user),
        "maiden_name" to Meta("Maiden Name", icon = Icon.user),
        "second_last_name" to Meta("Second Last Name", icon = Icon.user),
        "suffix" to Meta("Suffix", icon = Icon.user),
        "nickname" to Meta("Nickname", icon = Icon.user),
        "location" to Meta("Location", icon = Icon.mapPin),
        "timezone" to Meta("Timezone", icon = Icon.globe),
        "local_time" to Meta("Local Time", icon = Icon.clock),
        "headline" to Meta("Headline", asset = RecordsIcons.uiRcAlignLeft),
        "linkedin_url" to Meta("LinkedIn URL", asset = RecordsIcons.uiRcLink),
        "linkedin_connection" to Meta("LinkedIn", asset = RecordsIcons.uiRcHandshake),
        "linkedin_id" to Meta("LinkedIn ID", asset = RecordsIcons.uiRcHash),
        "linkedin_urn" to Meta("LinkedIn URN", asset = RecordsIcons.uiRcHash),
        "sales_nav_urn" to Meta("Sales Nav URN", asset = RecordsIcons.uiRcHash),
        "x_handle" to Meta("X Handle", asset = RecordsIcons.byName["ui-rc-x-glyph"]),
        "reddit_username" to Meta("Reddit", asset = RecordsIcons.uiRcRedditGlyph),
        "x_followers_count" to Meta("X Followers", icon = Icon.user),
        "x_following_count" to Meta("X Following", icon = Icon.user),
        "x_posts_count" to Meta("X Posts", asset = RecordsIcons.uiRcAlignLeft),
        "x_joined_at" to Meta("Joined X", icon = Icon.clock),
        "website_url" to Meta("Website", icon = Icon.globe),
    )

    // Whether the property is shown by default for this record.
    fun autoVisible(key: String, r: JsonObject): Boolean = when (key) {
        "is_partner" -> flag(r, "is_partner")
        "linkedin_connection" -> text(r, "linkedin_urn") != null
        "linkedin_id", "linkedin_urn", "sales_nav_urn" -> false
        "timezone", "local_time" -> text(r, "timezone") != null
        "x_followers_count", "x_following_count", "x_posts_count" -> !isNull(r, key)
        "x_joined_at", "website_url", "suffix", "maiden_name", "referred_by",
        "middle_name", "second_last_name" -> text(r, key) != null
        else -> true
    }

    /**
     * Keys that fall to the else branch of autoVisible are always auto-visible, so they are never
     * offered; for example, "email". For a record with no timezone text, "timezone" and
     * "local_time" are offered unless they are force-shown. The picker uses only the generic icon,
     * so a key whose meta has just an asset, such as "company", gets Icon.eye.
     */
    fun addable(r: JsonObject): List<PickerOption> =
        catalog.filter { !autoVisible(it, r) && it !in RecordPropertyPrefs.forceShown("contact") }
            .mapNotNull { k -> meta[k]?.let { PickerOption(k, it.label, icon = it.icon ?: Icon.eye) } }

    fun toggle(key: String, r: JsonObject) {
        // Only a key that is force-shown and not auto-visible flips its force-shown flag; every
        // other key flips its hidden flag. For example, "linkedin_id" is never auto-visible: once
        // it is force-shown, toggling it clears that flag, and before that, toggling it flips
        // hidden.
        if (autoVisible(key, r) || key !in RecordPropertyPrefs.forceShown("contact"))
            RecordPropertyPrefs.toggleHidden("contact", key)
        else RecordPropertyPrefs.toggleForceShown("contact", key)
    }
}
