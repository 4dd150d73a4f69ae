/*
 * Renders one notification event's channel preferences as a two-level list: a row per channel and,
 * under it, a collapsible block of per-account rows. The caller passes in the event, the account
 * map keyed by channel, and the shared mutable states for rows, expanded keys and saving. This
 * code reads those states but does not write them, and hands them unchanged to every PrefRow it
 * creates. Expansion is keyed by NotifScope.key, so which blocks are open is decided by the
 * contents of expandedState.
 */
package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.Motion
import kotlinx.coroutines.CoroutineScope

/**
 * All three MutableState values and the CoroutineScope are shared by reference with every row, so
 * a change made through one row is seen by every other row and by this class on recomposition.
 */
private class ChannelRowsContent(
    private val event: NotifEvent,
    private val accountsState: MutableState<Map<String, List<JsonNode>>>,
    private val rowsState: MutableState<List<NotifPrefRow>>,
    private val expandedState: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val savingState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(animatedVisibility: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows appear in the order of event.channels, and each channel emits its own row
            // immediately followed by its account block.
            event.channels.forEach { channel ->
                val scope2 = NotifScope(event.key, channel)
                // A channel missing from the map gets an empty list, so its row is not expandable
                // and its animated block renders an empty Column.
                val accounts = accountsState.value[channel].orEmpty()
                // An unknown channel shows its raw id, so a channel "sms" with no catalog entry is
                // labelled "sms".
                val label = NotifCatalog.channelLabels[channel] ?: channel
                // The channel-level row targets the scope built from event key and channel without
                // an account id, and is only expandable when at least one account exists.
                PrefRow(
                    rowsState = rowsState,
                    expandedState = expandedState,
                    scope = scope,
                    savingState = savingState,
                    label = label,
                    description = null,
                    target = scope2,
                    event = event,
                    layer = 1,
                    expandable = accounts.isNotEmpty(),
                )
                // Per-account rows of this channel, shown while the channel row is expanded.
                AnimatedVisibility(
                    visible = expandedState.value.contains(scope2.key),
                    enter =
                        expandVertically(animationSpec = Motion.fold())
                            .plus(fadeIn()),
                    exit =
                        shrinkVertically(animationSpec = Motion.fold())
                            .plus(fadeOut()),
                ) {
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each account row's target adds the account id, giving it a key separate
                        // from the channel row; layer 2 and expandable false keep account rows as
                        // leaves.
                        accounts.forEach { account ->
                            PrefRow(
                                rowsState = rowsState,
                                expandedState = expandedState,
                                scope = scope,
                                savingState = savingState,
                                label = account.get("label").str,
                                description = account.get("detail").text,
                                target =
                                    NotifScope(
                                        event.key,
                                        channel,
                                        account.get("id").str,
                                    ),
                                event = event,
                                layer = 2,
                                expandable = false,
                            )
                        }
                    }
                }
            }
        }
    }
}
