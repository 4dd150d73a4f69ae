/*
 * Draws the inside of a divided card from a JSON direction element, from top to bottom: the
 * summary headline if there is one, a hairline-separated row for each goal, and a captioned list
 * of the "unwritten" entries. The class implements the composable ColumnScope lambda type
 * directly, so an instance can be passed where such content is expected. It keeps the same element
 * and refs state across compositions.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlin.jvm.functions.Function3
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

private class DividedCardContent(
    private val direction: JsonElement,
    private val refs: MutableState<BriefRefIndex>,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override operator fun invoke(dividedCard: ColumnScope) {
        // Only a non-null result gets a headline. refs.value is read here, during composition, so
        // a change to that state recomposes this content.
        val summary = direction.s("summary")
        if (summary != null) {
            HeadlineText(
                blocks = summary,
                refs = refs.value,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                fontSize = 14f,
            )
        }
        // Each goal has a divider before it rather than after, so nothing trails the last goal.
        for (goal in direction.list("goals")) {
            Hairline()
            GoalRow(goal)
        }
        // This check runs before any drawing, so an empty list leaves no divider and no caption.
        if (direction.list("unwritten").isNotEmpty()) {
            Hairline()
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = "CHASED, NOT WRITTEN DOWN",
                    style = Type.sans(
                        size = 10.5.sp,
                        weight = FontWeight.SemiBold,
                        color = Palette.ink.copy(alpha = 0.45f),
                    ).copy(letterSpacing = 1.2.sp),
                )
                // Non-primitive entries still get a line, with empty text
                val itemsOf = direction.list("unwritten")
                    .map { (it as? JsonPrimitive)?.content ?: "" }
                for (item in itemsOf) {
                    DotLine(text = item, dotColor = Color(0xFFF59E0B).copy(alpha = 0.8f))
                }
            }
        }
    }
}
