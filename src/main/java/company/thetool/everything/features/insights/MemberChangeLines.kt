/*
 * Shows up to four field changes as styled text lines, each giving the field, the old value struck
 * through, an arrow and the new value, then a count of any changes left over.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun FlowRowScope.MemberChangeLines(changes: List<J>, secondary: Color, ink: Color) {
    // Only the first four changes are drawn, and an empty list draws nothing.
    changes.take(4).forEach { c ->
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(secondary)) { append("${c["field"].str}: ") }
                // The old value is faded to 60% alpha of the secondary colour, while the new value
                // uses ink at medium weight.
                withStyle(SpanStyle(secondary.copy(0.6f), textDecoration = TextDecoration.LineThrough)) {
                    append(c["from"].str)
                }
                withStyle(SpanStyle(secondary.copy(0.4f))) { append(" → ") }
                withStyle(SpanStyle(ink, fontWeight = FontWeight.Medium)) { append(c["to"].str) }
            },
            style = Type.sans(12.sp),
        )
    }
    // With six changes, for example, four lines show and then "+2 more".
    if (changes.size > 4) {
        Text("+${changes.size - 4} more", style = Type.sans(12.sp, color = Palette.tertiary))
    }
}
