/*
 * Draws each entry of the payload's "people" array as a padded block. Each block shows an avatar
 * and a name looked up by userId in the members map, a workload tag, a summary drawn with the
 * shared reference index, and one dot line per flag.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonElement

// One entry per person in the team brief, separated by hairlines.
@Composable
internal fun ColumnScope.TeamMemberList(
    payload: JsonElement,
    members: Map<String, JsonElement>,
    refs: MutableState<BriefRefIndex>,
) {
    val personElements = payload.list("people")
    // The index check draws a hairline before every entry except the first, so lines sit only
    // between people.
    personElements.forEachIndexed { index, personElement ->
        if (index > 0) Hairline()
        val userId = personElement.s("userId").orEmpty()
        // When the member is absent, the name falls back to "Teammate" below.
        val member = members[userId]
        // This one value sets both the tag text and its tone, so the two always match; any other
        // value, including null, gives "Steady" with a good tone.
        val load = personElement.s("load")
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Avatar(
                    name = member.s("name"),
                    imageUrl = member.s("avatarUrl"),
                    size = 26.dp,
                )
                // Weight 1f lets the one-line name take the leftover row width, which keeps the
                // tag at the right edge.
                Text(
                    text = member.s("name") ?: "Teammate",
                    style = Type.sans(15.sp, FontWeight.Medium, Palette.Ink),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                Tag(
                    text = when (load) {
                        "heavy" -> "Heavy week"
                        "light" -> "Light week"
                        else -> "Steady"
                    },
                    tone = when (load) {
                        "heavy" -> Tone.Warn
                        "light" -> Tone.Quiet
                        else -> Tone.Good
                    },
                )
            }
            // Reading refs.value here makes the summary recompose when the index state is
            // replaced.
            HeadlineText(
                text = personElement.s("summary").orEmpty(),
                index = refs.value,
                fontSize = 13f,
                color = BriefInk.muted2,
            )
            // Each flag string becomes its own amber dot line at 80 percent alpha.
            personElement.strings("flags").forEach { flag ->
                DotLine(text = flag, color = Color(0xFFF59E0B).copy(alpha = 0.8f))
            }
        }
    }
}
