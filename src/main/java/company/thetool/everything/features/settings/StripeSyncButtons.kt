/*
 * Renders one sync button per Stripe data type plus a Disconnect button. The shared syncing state
 * holds the type being synced, or null, and drives each button's loading and disabled flags so one
 * sync runs at a time. Disconnect only raises the confirmation flag.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StripeSyncButtons(
    private val info: JsonNode,
    private val scope: CoroutineScope,
    private val empty: JsonNode,
    private val syncing: MutableState<String?>,
    private val status: MutableState<JsonNode>,
    private val webhook: MutableState<String>,
    private val disconnecting: MutableState<Boolean>,
    private val confirmDisconnect: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        for ((label, type) in listOf(
            "Sync Products" to "products",
            "Sync Subscriptions" to "subscriptions",
            "Sync Payments" to "payments",
            "Sync Invoices" to "invoices",
            "Sync All" to "all",
        )) {
            SettingsButton(
                label,
                kind = SettingsButtonKind.Outline,
                loading = syncing.value == type,
                disabled = syncing.value != null && syncing.value != type,
            ) {
                scope.launch {
                    syncing.value = type
                    try {
                        SettingsHTTP.post("/api/stripe/sync", mapOf("type" to type))
                        loadStripe(empty, status, webhook)
                        SettingsToaster.success(
                            "Stripe ${if (type == "all") "data" else type} synced",
                        )
                    } catch (e: Exception) {
                        SettingsToaster.error(e, "Sync failed")
                    }
                    // Reset after both success and failure so the buttons become usable again.
                    syncing.value = null
                }
            }
        }
        // Shown unless isOwner reads as exactly false, so a null reading still shows it.
        if (info["isOwner"].bool != false) {
            SettingsButton(
                label = "Disconnect",
                icon = SettingsIconSet.unplug,
                kind = SettingsButtonKind.Destructive,
                loading = disconnecting.value,
            ) { confirmDisconnect.value = true }
        }
    }
}
