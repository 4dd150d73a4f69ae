/*
 * Renders the scrollable ticket detail body, showing the loaded ticket, an error note or a loading
 * skeleton. With a record, a header and tab strip sit above the selected tab's section, and three
 * shared cards follow. The caller's tabState holds the selected tab; the strip writes to it and
 * saves it to preferences, and the body reads it on each recomposition.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.EverythingApp
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Metrics

/**
 * The BoxScope receiver means this can only be called inside a Box, though nothing here uses its
 * alignment.
 */
@Composable
internal fun BoxScope.TicketDetailPullRefreshContent(
    paddingValues: PaddingValues,
    record: TicketRecord?,
    model: TicketDetailModel,
    tabState: MutableState<String>,
) {
    // Scroll comes before padding, so the insets and the extra 48dp at the bottom scroll with the
    // content instead of staying fixed.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(paddingValues)
            .padding(bottom = 48.dp),
    ) {
        // The record is checked first, so if both a record and a failure are set, the ticket is
        // shown and the error note is hidden.
        when {
            record != null -> {
                TicketHeader(model, record, Modifier.padding(horizontal = Metrics.gutter).padding(top = 4.dp))
                Box(Modifier.padding(top = 18.dp)) {
                    SupportTabStrip(model.tabs, tabState.value) { id ->
                        tabState.value = id
                        // Remember the last chosen tab; storage failures are ignored
                        runCatching { EverythingApp.prefs.edit().putString("detail-tab:ticket", id).apply() }
                    }
                }
                Column(
                    Modifier.padding(horizontal = Metrics.gutter).padding(top = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Any unrecognised tab id falls to the else branch and is shown as the
                    // conversation view.
                    when (tabState.value) {
                        "activity" -> {
                            // Keyed on record.id, the load runs each time this tab enters
                            // composition, and again if the ticket changes while the tab stays
                            // open.
                            LaunchedEffect(record.id) { loadActivity(model) }
                            SupportActivityTab(model.activity, "ticket", record.id)
                        }
                        "properties" -> SupportPropertiesTab("ticket", record.id)
                        "comments" -> SupportCommentsTab("ticket", record.id)
                        "messages" -> {
                            LaunchedEffect(record.id) { loadMessages(model) }
                            // The subtitle falls back to the model's display name when the ticket
                            // has no company or the company has no name.
                            SupportConversationsCard(
                                title = "Other Conversations",
                                subtitle = "All communication with ${record.company?.name ?: model.displayName} - across every channel.",
                                rows = model.accountConversations,
                            )
                        }
                        else -> {
                            // Without a conversation this branch shows nothing, so only the shared
                            // cards below appear.
                            if (model.hasConversation) {
                                LaunchedEffect(record.id) { loadConversations(model) }
                                SupportConversationsCard(title = "Conversation", rows = model.conversations)
                            }
                        }
                    }
                    // These three cards sit outside the tab switch, so they appear under every
                    // tab.
                    TicketDetailsCard(model, record)
                    TicketSummaryCard(model, record)
                    SupportAssetsCard("ticket", record.id)
                }
            }
            model.failure != null -> EmptyNote("Couldn't open this ticket", model.failure)
            else -> SupportDetailSkeleton()
        }
    }
}
