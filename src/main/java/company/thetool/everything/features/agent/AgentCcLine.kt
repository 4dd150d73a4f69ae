/*
 * Draws the Cc list given at construction as one text when the instance is called; an empty list
 * renders an empty string rather than a placeholder.
 */
package company.thetool.everything.features.agent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** Cc recipients as a plain text line, joined with ", ". */
internal class AgentCcLine(private val cc: List<String>) {
    @Composable
    operator fun invoke() {
        Text(cc.joinToString(", "), style = Type.sans(13.sp, color = Palette.ink))
    }
}
