/*
 * Renders the two columns of a contact record's detail screen: a main overview and a sidebar. Each
 * column asks model.layout.cards for an ordered list of widget ids for its section, passing a
 * default order, and maps each id to a card in a 16dp-spaced Column. Overview cards read fields
 * from the raw JSON object and forward actions through string-tagged callbacks. Sidebar cards take
 * lists from the model and run enrichment handlers on a coroutine scope remembered by the
 * composable.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

@Composable
fun PersonOverview(
    model: RecordDetailModel,
    `object`: JsonObject,
    onCardAction: (String) -> Unit,
    onTasksAction: (String) -> Unit,
) {
    val id = model.id
    // Handed to model.layout.cards as the default order for the "overview" section; the
    // upcoming-meeting and conversations cards are not in it, so their place is fixed.
    val defaultOrder = listOf("widget_catch_up", "widget_brief", "widget_research", "widget_about", "widget_engagement", "widget_recent_meeting", "widget_tasks", "widget_product_usage", "widget_org_chart")
    val hidden = model.layout.hiddenCards
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The conversations card is drawn before everything else, outside the ordered loop, and
        // only when its id is not hidden and a workspace id exists.
        if ("widget_conversations" !in hidden && model.workspaceId != null) {
            RecordConversationsCard(id, null)
        }
        // Upcoming meeting card — always rendered.
        RecordMeetingCards(
            recordType = "contact", recordId = id,
            showUpcoming = true, showRecent = false,
            onAction = { onCardAction("meeting") },
        )
        // An id with no matching branch draws nothing, since the when has no else. The about card
        // is skipped when the bio text is null, and the brief cards receive an empty name when
        // "name" is missing.
        model.layout.cards("overview", defaultOrder).forEach { widgetId ->
            when (widgetId) {
                "widget_org_chart" -> RecordOrgChartCard(`object`)
                "widget_recent_meeting" -> if (model.workspaceId != null) {
                    // Recent meetings — rendered only when a workspace is set.
                    RecordMeetingCards(
                        recordType = "contact", recordId = id,
                        showUpcoming = false, showRecent = true,
                        onAction = { onCardAction("meeting") },
                    )
                }
                "widget_research" -> RecordResearchCard(recordType = "contact", recordId = id, object_ = `object`)
                "widget_catch_up" -> RecordBriefCard(BriefVariant.CatchUp, recordType = "contact", recordId = id, name = text(`object`, "name") ?: "", object_ = `object`)
                "widget_about" -> text(`object`, "bio")?.let { RecordAboutCard(it) }
                "widget_brief" -> RecordBriefCard(BriefVariant.Brief, recordType = "contact", recordId = id, name = text(`object`, "name") ?: "", object_ = `object`)
                "widget_tasks" -> RecordTasksCard(recordType = "contact", recordId = id, defaultType = "person", onAction = { onTasksAction("tasks") })
                "widget_engagement" -> EngagementTimelineCard(recordType = "contact", recordId = id)
            }
        }
    }
}

@Composable
fun PersonSidebar(
    model: RecordDetailModel,
    onExperienceHeader: () -> Unit,
    onExperienceItem: (JsonObject) -> Unit,
    onEducationHeader: () -> Unit,
    onEducationItem: (JsonObject) -> Unit,
) {
    // The scope is remembered across recompositions and is cancelled when this sidebar leaves
    // composition, so work launched by the role, company and education handlers ends with it.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val defaultOrder = listOf("sidebar_experience", "sidebar_education", "sidebar_tickets", "sidebar_subscriptions", "sidebar_payments", "sidebar_contracts", "sidebar_assets")
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Subscriptions and payments cards are skipped for empty lists, while the other cards are
        // drawn even with empty data; subscriptions get the company id, or null when there is no
        // company.
        model.layout.cards("sidebar", defaultOrder).forEach { widgetId ->
            when (widgetId) {
                "sidebar_experience" -> RecordExperienceCard(
                    experiences = model.experiences,
                    orgIndex = model.experienceCompanies,
                    enriching = model.enriching,
                    onHeader = onExperienceHeader,
                    onItem = onExperienceItem,
                    onRole = { onExperienceRole(scope, model, it) },
                    onCompany = { onExperienceCompany(scope, model, it) },
                )
                "sidebar_education" -> RecordEducationCard(model.education, model.enriching, onEducationHeader, onEducationItem, onEnrich = { onEducationEntry(scope, model, it) })
                "sidebar_tickets" -> RecordTicketsCard(model.tickets)
                "sidebar_subscriptions" -> if (model.subscriptions.isNotEmpty()) RecordSubscriptionsCard(model.subscriptions, model.company?.id)
                "sidebar_payments" -> if (model.payments.isNotEmpty()) RecordPaymentsCard(model.payments)
                "sidebar_contracts" -> RecordContractsCard(model.documents)
                "sidebar_assets" -> RecordAssetsCard(recordType = "contact", recordId = model.id)
            }
        }
    }
}
