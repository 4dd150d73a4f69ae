/*
 * Renders a setup checklist in which each row's look depends on how its index compares with a
 * shared current-step state, plus a static help panel. Each step takes a phase from that
 * comparison and draws a circular marker: a check, a filled number or an outlined number. It then
 * shows either its title with its body content, or only a tappable title. Tapping a non-current
 * title writes that index into the shared state, so every step reading the same MutableState
 * recomposes and the tapped step becomes current.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

// One numbered step of the helper setup list; `step` holds the index of the current step.
@Composable
internal fun HelperSetupStep(
    step: MutableState<Int>,
    index: Int,
    title: String,
    content: @Composable () -> Unit,
) {
    // 0 = done, 1 = current, 2 = still ahead
    val phase = when {
        // For example, with step.value = 2, index 1 is done, index 2 is current and index 3 is
        // ahead; only the comparison matters, so indices may start anywhere.
        index < step.value -> 0
        index == step.value -> 1
        else -> 2
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            Modifier.padding(top = 1.dp).size(20.dp).then(
                when (phase) {
                    // Done steps get a filled success-coloured circle with a white check in place
                    // of their number.
                    0 -> Modifier.background(SettingsTheme.success, CircleShape)
                    1 -> Modifier.background(Palette.ink, CircleShape)
                    else -> Modifier.border(1.dp, Palette.hairline, CircleShape)
                },
            ),
            contentAlignment = Alignment.Center,
        ) {
            if (phase == 0) {
                IconView(Icon.check, 11.dp, tint = Color.White)
            } else {
                Text(
                    index.toString(),
                    style = Type.sans(
                        11.sp,
                        FontWeight.Medium,
                        if (phase == 1) Palette.onInk else Palette.secondary,
                    ),
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (phase == 1) {
                Text(title, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                // Content is composed only for the current step, so when the step changes, the old
                // step's body leaves composition and any state remembered inside it is lost.
                content()
            } else {
                // Tapping a done or upcoming title makes that step current, which lets the user go
                // back or skip ahead; the current title has no tap handler.
                Text(
                    title,
                    style = Type.sans(14.sp, color = Palette.secondary),
                    modifier = Modifier.tap { step.value = index },
                )
            }
        }
    }
}

/**
 * Shows fixed guidance text in a panel and reads no step state.
 */
@Composable
internal fun GatekeeperHelpPublic() {
    MSPanel {
        Text(
            "If macOS blocks the helper, open System Settings, Privacy & Security, and choose Open Anyway.",
            style = Type.sans(12.sp, color = Palette.secondary),
        )
    }
}
