/*
 * Shows a subscription or payment status as a badge, picking its color from the lowercased status;
 * cancellation overrides both label and color. The two helpers read and write a shared
 * MutableState flag for the payments card.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Palette

// ── Customer detail screen ──

private fun isPaymentsCardOpen(state: MutableState<Boolean>) = state.value
private fun setPaymentsCardOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

@Composable
fun CustomerSubStatus(status: String, cancelled: Boolean) {
    val s = status.lowercase()
    val statusColor =
        when {
            // Matching runs on the lowercased text, so "Past_Due" still gets the danger color, and
            // unknown statuses fall back to faded ink.
            s == "active" || s == "paid" || s == "succeeded" -> SupportColors.success
            s == "open" || s == "trialing" -> Adaptive.current(SupportColors.blue)
            s == "failed" || s == "uncollectible" || s == "incomplete" || s == "past_due" -> Palette.danger
            else -> Palette.ink.copy(alpha = 0.55f)
        }
    // Cancellation wins, so a cancelled "active" status shows an amber "Cancels" badge rather than
    // a success one.
    val label = if (cancelled) "Cancels" else SupportFormat.titled(s)
    val color = if (cancelled) Adaptive.current(SupportColors.amber) else statusColor
    SupportBadge(label, color)
}
