/*
 * Routes an integration id to its settings screen, and defines a selectable capsule chip.
 * IntegrationDetailView matches the id against a fixed set of keys. Both mail keys share
 * MailboxPanel, differing only by provider, and any other id shows an "Unknown integration" note.
 * ChoiceChip's colors follow `selected`, and it optionally shows a count.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

@Composable
fun IntegrationDetailView(id: String) {
    // Matching is exact and case-sensitive, so "Gmail" or "gmail " falls to the else branch. Note
    // that "claude" opens McpIntegrationView.
    when (id) {
        "outlook" -> MailboxPanel(MailProvider.Outlook)
        "gmail" -> MailboxPanel(MailProvider.Gmail)
        "slack" -> SlackIntegrationView()
        "mercury" -> MercuryIntegrationView()
        "linkedin" -> LinkedInIntegrationView()
        "x" -> XIntegrationView()
        "reddit" -> RedditIntegrationView()
        "stripe" -> StripeIntegrationView()
        "green-invoice" -> GreenInvoiceIntegrationView()
        "posthog" -> PostHogIntegrationView()
        "google-ads" -> GoogleAdsIntegrationView()
        "spotify" -> SpotifyIntegrationView()
        "imessage" -> IMessageIntegrationView()
        "whatsapp" -> WhatsAppIntegrationView()
        "agent" -> AgentIntegrationView()
        "claude" -> McpIntegrationView()
        "mac-app" -> MacAppIntegrationView()
        else -> EmptyNote("Unknown integration")
    }
}

/** Capsule chip with an optional count; dimmed and not tappable while disabled. */
@Composable
fun ChoiceChip(title: String, count: Int? = null, selected: Boolean, disabled: Boolean = false, onClick: () -> Unit) {
    // Modifier order matters. Alpha dims the whole chip, and clip precedes background so the fill
    // takes the capsule shape. Tap sits outside the padding, so the padded edges are tappable too.
    Row(
        modifier = Modifier
            .height(30.dp)
            .alpha(if (disabled) 0.6f else 1f)
            .clip(capsule)
            .background(if (selected) Palette.tabActive else Palette.ground)
            .border(0.5.dp, Palette.hairline, capsule)
            .tap(!disabled, false) {
                // The haptic runs before the caller's handler, and only when tap is enabled by the
                // first argument.
                Haptic.selection()
                onClick()
            }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = Type.sans(
                12.sp,
                FontWeight.Medium,
                color = if (selected) Palette.ink else Palette.secondary,
            ),
        )
        // A null count omits the second label entirely, while zero still shows "0".
        count?.let {
            // Reuses the title's color with its alpha scaled by 0.7, so an opaque ink at alpha 1.0
            // renders at 0.7.
            Text(
                "$it",
                style = Type.sans(
                    10.sp,
                    color = (if (selected) Palette.ink else Palette.secondary).let { ink -> ink.copy(alpha = ink.alpha * 0.7f) },
                ),
            )
        }
    }
}
