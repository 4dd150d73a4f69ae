/*
 * Renders the skill's "instructions" field as dimmed body text.
 */
package company.thetool.everything.features.automation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun SkillInstructionsText(s: JsonValue) {
    val instructions = s["instructions"].string
    // When no string is read, an empty Text is still emitted rather than skipping the node.
    Text(instructions ?: "", style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.8f)))
}
