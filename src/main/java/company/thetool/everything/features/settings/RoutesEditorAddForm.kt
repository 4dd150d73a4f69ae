/*
 * Renders a bordered form that edits an event selection, an optional customer filter and a target
 * channel, all held in state objects the caller owns, so edits survive recomposition. The add
 * button checks that input, builds a route map and hands it, with the current routes, model,
 * install id, hook and the same state holders, to sendRule on the supplied coroutine scope. Cancel
 * only sets adding to false.
 */
package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The inline "add rule" form of the routes editor. */
internal class RoutesEditorAddForm(
    private val model: AppsModel,
    private val eventChoice: MutableState<String>,
    private val customEvents: MutableState<String>,
    private val customer: MutableState<String>,
    private val channelId: MutableState<String>,
    private val scope: CoroutineScope,
    private val installId: String,
    private val hook: SJ?,
    private val routes: List<SJ>,
    private val adding: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier =
                Modifier.fillMaxWidth()
                    .background(
                        SettingsTheme.raised,
                        ContinuousShape(10.dp),
                    )
                    .border(
                        1.dp,
                        Palette.hairline,
                        ContinuousShape(10.dp),
                    )
                    .padding(10.dp),
        ) {
            // Read once, so the menu's selection and whether the custom field appears agree within
            // one composition.
            val choice = eventChoice.value
            // Pairs of stored value and shown label: "*" first, then the first two fields of each
            // stripeGroups entry, then "custom" last.
            val eventOptions =
                buildList {
                    add("*" to "All events")
                    stripeGroups.forEach { (value, label, _) -> add(value to label) }
                    add("custom" to "Custom event types…")
                }
            MenuField(
                label = "Events",
                options = eventOptions,
                selected = choice,
                onSelect = { eventChoice.value = it },
            )
            // The free-text list only matters when "custom" is chosen; its text is kept in
            // customEvents even while hidden.
            if (choice == "custom") {
                SettingsField(
                    label = "Event types",
                    value = customEvents.value,
                    onValueChange = { customEvents.value = it },
                    placeholder = "charge.refunded, customer.subscription.*",
                    monospace = true,
                )
            }
            SettingsField(
                label = "Customer contains (optional)",
                value = customer.value,
                onValueChange = { customer.value = it },
                placeholder = "acme.com, cus_…, or a name",
                hint = "Matched against the event's customer email, id and name.",
                capitalization = KeyboardCapitalization.None,
            )
            MenuField(
                label = "Post to",
                options = model.channelOptions,
                selected = channelId.value,
                onSelect = { channelId.value = it },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The button receives model.busy as its busy state.
                SettingsButton("Add rule", busy = model.busy) {
                    val channel = channelId.value
                    // A missing channel stops the click before any event parsing or network work.
                    if (channel.isEmpty()) {
                        SettingsToaster.error("Pick a channel")
                        return@SettingsButton
                    }
                    val chosen = eventChoice.value
                    // Maps the menu value to a list of event types; "*" gives an empty list.
                    val resolved: List<String> = when {
                        chosen == "*" -> emptyList()
                        chosen == "custom" -> {
                            // Splits on runs of commas and whitespace and drops empty tokens, so
                            // "charge.refunded, customer.subscription.*" becomes
                            // ["charge.refunded", "customer.subscription.*"] and a leading comma
                            // adds nothing.
                            val parsed = customEvents.value.split(Regex("[,\\s]+")).filter { it.isNotEmpty() }
                            if (parsed.isEmpty()) {
                                SettingsToaster.error("List at least one event type")
                                return@SettingsButton
                            }
                            parsed
                        }
                        else -> stripeGroups.firstOrNull { it.first == chosen }?.third ?: emptyList()
                    }
                    // Mutable so the customer key can be added below; the id is a fresh random
                    // UUID in lowercase.
                    val route = mutableMapOf<String, Any>(
                        "id" to UUID.randomUUID().toString().lowercase(),
                        "channelId" to channel,
                        "events" to resolved,
                    )
                    val cust = customer.value.trim()
                    // The customer key is present only when the trimmed text is non-empty.
                    if (cust.isNotEmpty()) route["customer"] = cust
                    // Runs after the click handler returns, so the route and state holders are
                    // read by sendRule later, not at click time.
                    scope.launch { sendRule(route, routes, model, installId, hook, adding, eventChoice, customEvents, customer, channelId) }
                }
                SettingsButton("Cancel", kind = SettingsButtonKind.Ghost) { adding.value = false }
            }
        }
    }
}
