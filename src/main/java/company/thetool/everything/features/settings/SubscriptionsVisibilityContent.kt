/*
 * Renders a form for adding a subscription, reading and writing state holders that the caller owns
 * and passes in. Typing updates requestUrlState directly, and the event-type chips work on
 * eventTypesState. Subscribe launches a coroutine in the supplied scope that POSTs both values to
 * "/subscriptions" through model.call. On a non-null result it stores the returned signing secret,
 * clears addingState and empties the URL. Cancel only clears addingState.
 */
package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Form for adding a subscription, shown while the "adding" state is set. */
class SubscriptionsVisibilityContent(
    private val requestUrlState: MutableState<String>,
    private val eventTypesState: MutableState<List<String>>,
    private val model: AppsModel,
    private val scope: CoroutineScope,
    private val installId: String,
    private val secretState: MutableState<String>,
    private val addingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        AppsBox {
            // Reading the value here ties this composition to requestUrlState, so each keystroke
            // recomposes the field with the new text.
            val requestUrl = requestUrlState.value
            // With no keys, remember keeps one lambda for as long as this call stays composed, so
            // SettingsField gets the same callback on every recomposition.
            val onRequestUrl = remember {
                {
                    value: String ->
                    requestUrlState.value = value
                } 
            }
            SettingsField(
                label = "Request URL",
                value = requestUrl,
                onChange = onRequestUrl,
                placeholder = "https://your-app.example.com/events",
                keyboard = KeyboardType.Uri,
            )
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "Events",
                    style = Type.sans(13.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.85f))
                )
                SettingsFlow(6.dp) {
                    // This receives the same eventTypesState holder whose value the POST body
                    // sends.
                    subscriptionsEventTypesContent(eventTypesState)
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The form values are read when the request runs, not when the button was composed.
                val onCreate: () -> Unit = remember(scope, model, installId) {
                    {
                        // The request runs in the caller's scope, so cancelling that scope
                        // abandons any request still in flight.
                        scope.launch {
                            // Besides the URL and the selected event types, the body always
                            // carries an empty channelIds list.
                            val result = model.call(
                                installId,
                                "/subscriptions",
                                "POST",
                                mapOf(
                                    "requestUrl" to requestUrlState.value,
                                    "eventTypes" to eventTypesState.value,
                                    "channelIds" to emptyList<String>(),
                                )
                            )
                            // A null result changes no state, so the form stays open with its
                            // input kept for another try.
                            if (result != null) {
                                // secretState keeps this secret after the form closes; only the
                                // URL is reset.
                                secretState.value = result["signingSecret"].str
                                addingState.value = false
                                requestUrlState.value = ""
                            }
                        }
                    }
                }
                SettingsButton(label = "Subscribe", onClick = onCreate, busy = model.busy)
                // Cancelling sends no request and leaves the typed URL and chosen events in their
                // state holders for the next time the form opens.
                val onCancel: () -> Unit = remember {
                    { addingState.value = false }
                }
                SettingsButton(
                    "Cancel",
                    onClick = onCancel,
                    kind = SettingsButtonKind.Ghost,
                )
            }
        }
    }
}
