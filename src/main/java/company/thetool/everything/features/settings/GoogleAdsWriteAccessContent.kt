/*
 * Renders the Google Ads write-access toggle for one status snapshot and saves changes to the
 * server. The switch and both hints read writeEnabled and canManageWrite from info. Flipping the
 * switch launches a coroutine on the given scope. That coroutine marks savingWrite, posts the new
 * value, reloads the shared status state and shows a toast.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GoogleAdsWriteAccessContent(
    private val info: JsonNode,
    private val scope: CoroutineScope,
    private val savingWrite: MutableState<Boolean>,
    private val status: MutableState<JsonNode?>,
) {
    @Composable
    operator fun invoke(borderBox: ColumnScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "Allow campaign changes",
                    style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                )
                SettingsNote(
                    "Lets Everything pause and resume campaigns, change daily budgets and bidding, and add or remove negative keywords. This spends real money. Off means reporting only.",
                )
            }
            // Checked comes from info, not from the tapped value, so the switch only moves once a
            // reloaded status yields new info. It is disabled while a save is running or when
            // canManageWrite reads as false.
            SettingsSwitch(
                checked = info.get("writeEnabled").isTrue(),
                disabled = isSavingWrite(savingWrite) || info.get("canManageWrite").getBool() == false,
                label = "Allow campaign changes",
                onChange = ::onSavingWriteChanged,
            )
        }
        // Same condition that disables the switch, so a locked switch always comes with this
        // explanation.
        if (info.get("canManageWrite").getBool() == false) {
            Text(
                "Only workspace owners and admins can change this.",
                style = Type.sans(12.sp, color = Palette.secondary),
            )
        }
        if (info.get("writeEnabled").isTrue()) {
            Text(
                "Every change is confirmed before it is applied, and recorded with who made it. Owners and admins only.",
                style = Type.sans(12.sp, color = Palette.secondary),
            )
        }
    }

    /**
     * savingWrite is set before the request and cleared after the try/catch, so the switch is
     * re-enabled whether the post succeeds or throws. A failure leaves status unreloaded and shows
     * an error toast instead.
     */
    private fun onSavingWriteChanged(v: Boolean) {
        scope.launch {
            setSavingWrite(savingWrite, true)
            try {
                SettingsHTTP.post("/api/google-ads/write-access", mapOf("enabled" to v))
                loadGoogleAdsStatus(status)
                SettingsToaster.success(if (v) "Campaign changes allowed" else "Back to reporting only")
            } catch (e: Exception) {
                SettingsToaster.error(e, "Could not save that")
            }
            setSavingWrite(savingWrite, false)
        }
    }
}
