/*
 * Renders the plan part of billing settings from mutable state it shares with its caller, choosing
 * one of four branches in order: a skeleton while status is unloaded or null, an "Inactive" row
 * when not subscribed, a read-only notice for any role other than owner, and, for owners, plan
 * rows with an optional failed-payment card above them. It reads status, the loaded flag and busy.
 * It writes only confirmCancel, which it sets to true when cancel is tapped rather than sending
 * any request.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** Plan / subscription card: loading skeleton, inactive card, team-member card, past-due card and the plan rows. */
internal class BillingStatusSection(
    private val nav: AppNav,
    private val status: MutableState<BillingStatus?>,
    private val statusLoaded: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val confirmCancel: MutableState<Boolean>,
) {

    @Composable
    fun ColumnScope.Content() {
        val bs = status.value
        // Both checks must pass to leave the skeleton, so a status that is still null after the
        // loaded flag is set keeps the skeleton showing.
        if (!statusLoaded.value || bs == null) {
            SettingsCard {
                SettingsRow("Plan", no = null) { SkeletonBar(56.dp) }
                SettingsDivider()
                SettingsRow("Status", no = null) { SkeletonBar(72.dp) }
            }
        } else if (!bs.subscribed) {
            SettingsCard {
                SettingsRow("Plan", no = null) {
                    Text(
                        "Inactive",
                        style = Type.mono(13.sp, 0.04.sem(), true),
                        color = Palette.secondary,
                    )
                }
            }
        } else if (bs.role != "owner") {
            // Role is compared with the exact text "owner"; any other value gets this notice and
            // no plan rows or cancel control.
            SettingsCard {
                Text(
                    "Your organization has an active plan. Only the owner may manage billing.",
                    style = Type.sans(14.sp, color = Palette.secondary),
                    modifier = Modifier.padding(vertical = 18.dp, horizontal = 20.dp),
                )
            }
        } else {
            // Reached only by owners, so the failed-payment card appears solely above the plan
            // rows, with 10dp of bottom padding between them.
            if (bs.failing) {
                SettingsCard(modifier = Modifier.padding(bottom = 10.dp)) {
                    Text(
                        "Your last payment failed.",
                        style = Type.sans(14.sp, color = Palette.secondary),
                        modifier = Modifier.padding(vertical = 18.dp, horizontal = 20.dp),
                    )
                }
            }
            // remember(nav) keeps the same team lambda across recompositions until nav changes, so
            // PlanRows is not handed a new callback on each pass.
            PlanRows(
                bs = bs,
                busy = busy.value,
                onCancel = { confirmCancel.value = true },
                onTeam = remember(nav) { { nav.open("/settings?tab=team") } },
            )
        }
    }
}
