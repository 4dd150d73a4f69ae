/*
 * Shows a floating, shadowed panel of agent mention candidates and reports which one the user
 * taps. Each candidate becomes a fixed-height row with an avatar, a one-line name and an optional
 * one-line subtitle. A tap plays a selection haptic and then passes that hit to onPick.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
fun AgentMentionList(hits: List<AgentMentionHit>, modifier: Modifier = Modifier, onPick: (AgentMentionHit) -> Unit) {
    // The shadow and the background both use this shape, so the shadow's outline follows the
    // panel's rounded corners.
    val shape = ContinuousShape(22.dp)
    // For example, 3 hits give 156dp and 5 hits give 252dp; from 6 hits on the height is capped
    // and the rest scroll. An empty list still takes 12dp of padding.
    LazyColumn(
        // Height follows the row count (48dp per row plus padding), capped at 264dp.
        modifier.fillMaxWidth().heightIn(max = (hits.size * 48 + 12).coerceAtMost(264).dp)
            .shadow(14.dp, shape, clip = false, ambientColor = Color.Black.copy(.10f), spotColor = Color.Black.copy(.12f))
            .background(Palette.Panel, shape),
        contentPadding = PaddingValues(vertical = 6.dp),
    ) {
        // Keying by id keeps each row tied to its hit when the list is refiltered; LazyColumn
        // requires these ids to be unique.
        items(hits, key = { it.id }) { hit ->
            Row(
                Modifier.fillMaxWidth().height(48.dp).tap(pressedScale = 1f) { Haptic.selection(); onPick(hit) }.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(hit.name, hit.imageUrl, 28.dp)
                // Weighting the text column gives it the width left after the avatar, so long
                // names are cut at one line instead of widening the row.
                Column(Modifier.weight(1f)) {
                    Text(hit.name, maxLines = 1, style = Type.sans(15.sp, color = Palette.Ink))
                    // When the subtitle is null, only the name line is shown, centred in the 48dp
                    // row.
                    hit.subtitle?.let { Text(it, maxLines = 1, style = Type.sans(12.sp, color = Palette.Secondary)) }
                }
                Spacer(Modifier.width(0.dp))
            }
        }
    }
}
