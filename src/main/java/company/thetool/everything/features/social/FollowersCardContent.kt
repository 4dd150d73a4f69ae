/*
 * Shows a followers summary: a large total, then a signed "this period" change line when withPrev
 * is non-empty, then a per-account breakdown when more than one account is given. The card-level
 * change comes from the gained argument, while each account row works out its own change from its
 * "followers" and "followers_prev" fields.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.double_
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonObject

@Composable
internal fun FollowersCardContent(
    total: Double,
    withPrev: List<JsonObject>,
    gained: Double,
    accounts: List<JsonObject>,
) {
    Text(n(total), style = Type.sans(24.sp, FontWeight.SemiBold, Palette.ink))
    if (withPrev.isNotEmpty()) {
        // Only a positive gain gets an explicit "+". Zero and negative values get no prefix here.
        val sign = if (gained > 0) "+" else ""
        // A gain of exactly zero falls through to muted ink at 55% alpha, so it reads as neutral
        // rather than good or bad.
        val col = when {
            gained > 0 -> green
            gained < 0 -> Palette.danger
            else -> Palette.ink.copy(alpha = 0.55f)
        }
        Text("$sign${n(gained)} this period", style = Type.sans(10.sp, color = col))
    }
    // With zero or one account, no breakdown is drawn and only the total and change line appear.
    if (accounts.size > 1) {
        Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // At most the first four accounts are listed, and any beyond that are left out with no
            // overflow marker.
            accounts.take(4).forEach { a ->
                val cur = double_(a, "followers")
                val prev = double_(a, "followers_prev")
                // A delta exists only when both counts are present. For example, 120 followers
                // with 100 previously gives +20, but a missing "followers_prev" means no delta is
                // shown.
                val delta = if (cur != null && prev != null) cur - prev else null
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the platform value "x" picks the X icon, and any other value, or a
                    // missing one, shows the LinkedIn icon.
                    IconView(
                        if (str(a, "platform") == "x") Icon.brandX else Icon.brandLinkedin,
                        14.dp,
                    )
                    // weight(1f) lets the single-line name fill the free width, which pushes the
                    // count and delta to the row's end.
                    Text(
                        str(a, "name") ?: "Unknown",
                        style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.55f)),
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                    )
                    // A missing follower count is displayed as 0.
                    Text(n(cur ?: 0.0), style = Type.sans(11.sp, color = Palette.ink))
                    // An unchanged count shows no delta text at all.
                    if (delta != null && delta != 0.0) {
                        val s = if (delta > 0) "+" else ""
                        Text(
                            "$s${n(delta)}",
                            style = Type.sans(11.sp, color = if (delta > 0) green else Palette.danger),
                        )
                    }
                }
            }
        }
    }
}
