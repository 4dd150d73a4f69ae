/*
 * Renders a brief section as one divided card built from a JSON direction element: an optional
 * summary headline, a row for each goal, then a captioned dot list of the "unwritten" entries. The
 * class takes the form of a composable ColumnScope lambda, receiving the Composer and an Int along
 * with the scope. It reads refs.value during composition, so the headline recomposes when that
 * state changes.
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

private class BriefSectionContent(
    private val direction: JsonElement,
    private val refs: MutableState<BriefRefIndex>,
) : Function3<ColumnScope, Composer, Int, Unit> {

    @Composable
    override operator fun invoke(briefSection: ColumnScope, composer: Composer, i: Int) {
        DividedCard {
            val direction = direction
            val summary = direction.s("summary")
            if (summary != null)
                HeadlineText(summary, refs.value,
                    Modifier.padding(horizontal = 16.dp, vertical = 14.dp), fontSize = 14f)
            // A hairline goes before each goal. With no summary the card opens on a divider, and
            // two goals give two dividers.
            for (g in direction.list("goals")) {
                Hairline(); GoalRow(g)
            }
            // The caption and its divider appear only when there is at least one entry, so an
            // empty list adds nothing below the goals.
            if (direction.list("unwritten").isNotEmpty()) {
                Hairline()
                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("CHASED, NOT WRITTEN DOWN",
                        style = Type.sans(10.5.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.45f))
                            .copy(letterSpacing = 1.2.sp))
                    direction.list("unwritten").forEach {
                        // JsonPrimitive.content gives string text without quotes, so "ship it"
                        // shows as ship it, and a JSON null shows as the text null.
                        DotLine((it as? JsonPrimitive)?.content ?: "", Color(0xFFF59E0B).copy(alpha = 0.8f))
                    }
                }
            }
        }
    }
}
