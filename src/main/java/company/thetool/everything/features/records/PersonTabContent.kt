/*
 * Chooses what to draw for a contact record's selected tab by matching the slug string, handing
 * the record model, its raw JSON object and the caller's callbacks down to per-tab composables.
 * Most tabs get only the record id, usually with the kind "contact". The properties tab stacks
 * three blocks 24dp apart, and the posts and custom tabs link to the contact's page with web=1.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * Body of the selected **contact tab**, one content block per tab slug.
 * Unknown slugs fall back to the property table; `custom:` slugs open on the web page.
 */
@Composable
fun PersonTabContent(
    model: RecordDetailModel,
    obj: JsonObject,
    tabSlug: String,
    showMatchToggle: Boolean,
    onToggleMatchConfidence: () -> Unit,
    onResolveCustomField: (String) -> Unit,
    onAddProperty: (String) -> Unit,
) {
    // The id is read once here and reused by every id-based tab and by the web paths below.
    val id = model.id
    when (tabSlug) {
        "overview" ->
            PersonOverview(
                model,
                obj,
                onResolveCustomField,
                onAddProperty,
            )
        "properties" -> Column(
            Modifier.padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            PersonPropertiesView(
                model = model,
                showMatchToggle = showMatchToggle,
                onToggleMatchConfidence = onToggleMatchConfidence,
            )
            RecordCustomFieldsView(model)
            // The addable properties come from the raw JSON object, not from the model.
            RecordAddFieldButton(model, PersonProperties.addable(obj), "contact")
        }
        "tasks" -> RecordTasksTab("contact", id, "contact")
        "calls" -> RecordCallsTab("contact", id)
        "messages" -> RecordConversationsTab(id, null)
        "meetings" -> RecordMeetingsTab("contact", id)
        "comments" -> RecordCommentsTab("contact", id)
        "recordings" -> RecordRecordingsTab("contact", id)
        "sequences" -> RecordSequencesTab(id)
        "website" -> RecordWebsiteTab("contact", id)
        "activity" -> RecordActivityTab("contact", id)
        "interactions" -> {
            // The name falls back from nickname to first_name to the first word of name, so "Ana
            // Ruiz" with neither of the other fields gives "Ana". If none of the three is present,
            // null is passed.
            val nick =
                text(obj, "nickname")
                    ?: text(obj, "first_name")
                    ?: text(obj, "name")?.split(' ')?.firstOrNull()
            RecordInteractionsTab(id, nick)
        }
        "posts" ->
            RecordWebTab(
                "Social",
                "Their posts and comments read on the web page.",
                "/people/$id?tab=posts&web=1",
            )
        else -> {
            if (tabSlug.startsWith("custom:")) {
                // Custom tabs are shown through the contact's web page.
                val tab = model.customTabs.firstOrNull { ("custom:" + it.id) == tabSlug }
                // For slug "custom:42" the path is "/people/<id>?tab=custom:42&web=1". If no
                // custom tab's id matches, or it has no name, the title is "Tab".
                RecordWebTab(
                    tab?.let { text(it, "name") } ?: "Tab",
                    "This tab opens on the web page.",
                    "/people/$id?tab=$tabSlug&web=1",
                )
            } else {
                // An unrecognised slug shows only the property view, without the custom fields or
                // the add button.
                PersonPropertiesView(
                    model = model,
                    showMatchToggle = showMatchToggle,
                    onToggleMatchConfidence = onToggleMatchConfidence,
                )
            }
        }
    }
}
