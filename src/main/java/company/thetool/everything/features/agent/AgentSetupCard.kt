/*
 * Renders a rounded card with an agent's logo and title, a detail paragraph and an optional
 * capsule button. The agent string is passed to agentLogo and agentTint, so the header icon and
 * the button icon get the same image and colour. When a button is given, its loading flag both
 * blocks the tap and swaps the icon and label for shimmering text.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

// Card telling the user an agent needs setting up; the optional triple is (label, loading, action) for its button.
@Composable
fun AgentSetupCard(agent: String, title: String, detail: String, triple: Triple<String, Boolean, () -> Unit>? = null) {
    // Clipping before the background keeps the card colour inside the 18dp rounded shape, and the
    // padding after it insets the content by 14dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(18.dp))
            .background(Palette.card)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconView(agentLogo(agent), 16.dp, tint = agentTint(agent))
            Text(title, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
        }
        Text(detail, style = Type.sans(14.sp, color = Palette.secondary, lineHeight = 19.sp))
        // A null triple draws no button row at all. Otherwise the row's tap is turned off while
        // loading is true, so the action cannot run again until the caller clears the flag.
        triple?.let { (label, loading, action) ->
            Row(
                Modifier
                    .padding(top = 4.dp)
                    .height(40.dp)
                    .clip(capsule)
                    .background(Palette.glass)
                    .tap(enabled = !loading, action = action)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // While loading, only the shimmering label is shown; the logo is left out and no
                // colour is passed, unlike the normal label below.
                if (loading) AgentShimmerText(label, agent, Type.sans(15.sp, FontWeight.Medium))
                else {
                    // This 15dp logo is one step smaller than the header's 16dp one and matches
                    // the 15sp label.
                    IconView(agentLogo(agent), 15.dp, tint = agentTint(agent))
                    Text(label, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                }
            }
        }
    }
}
