/*
 * Composable "+ Skill" capsule button, 38dp tall with the palette ink tint. Its click sets the
 * editing state to a target with both fields null, unlike EditSkillAction, which fills the first
 * field with the chosen skill.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.Palette

internal class SkillsAddButton(private val editingState: MutableState<SkillEditTarget?>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        GlassCapsuleButton(
            title = "+ Skill",
            tint = Palette.ink,
            modifier = Modifier.height(38.dp),
            onClick = { editingState.value = SkillEditTarget(null, null) },
        )
    }
}
