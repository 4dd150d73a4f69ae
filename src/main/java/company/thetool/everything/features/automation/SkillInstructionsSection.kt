/*
 * Adds one lazy-list item that shows a skill's agent instructions inside a rounded card, under a
 * fixed heading. The body text is wrapped so the user can select it, while the heading stays
 * outside that selection area.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal fun LazyListScope.instructionsSection(s: JsonValue) = item {
    // Modifier order matters here: the first padding sits outside the background, so the card is
    // inset by the gutter. The second padding comes after the background, so it spaces the content
    // inside the card.
    Column(
        Modifier
            .padding(horizontal = Metrics.gutter)
            .fillMaxWidth()
            .background(Palette.card, ContinuousShape(Metrics.webCardRadius))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Instructions for the agent", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        // Only the instructions body is selectable and copyable, because the heading Text lies
        // outside the SelectionContainer.
        SelectionContainer { SkillInstructionsText(s) }
    }
}
