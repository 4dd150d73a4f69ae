/*
 * Binds the shared subject state to a plain text field and lets the shared draft state decide
 * whether edits are kept.
 */
package company.thetool.everything.features.agent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type

/** The editable subject field; edits are ignored once the draft leaves Idle. */
internal class AgentSubjectField(
    private val state: MutableState<DraftState>,
    private val subject: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val text = subject.value
        // Reads state.value on each keystroke, not at composition; outside Idle the edit is
        // dropped, so the field keeps showing the stored subject.
        val onChange: (String) -> Unit = { if (state.value == DraftState.Idle) subject.value = it }
        PlainField(
            text, onChange,
            hint = "Subject",
            style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
        )
    }
}
