/*
 * Renders the custom domain mode picker as two selectable cards, "single" and "separate", and
 * starts a mode switch when the user taps the other card. The constructor supplies the current
 * mode, the permission flag and the shared state holders. Content only reads canManage and
 * savingMode to decide whether the cards are dimmed and tappable. On a valid tap, Content passes
 * the scope and all the state holders to CustomDomainsModeSwitchAction together with the chosen
 * key and the current mode.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope

internal class CustomDomainSettingsModeContent(
    private val mode: String,
    private val canManage: Boolean,
    private val scope: CoroutineScope,
    private val savingMode: MutableState<Boolean>,
    private val all: MutableState<SJ?>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Each triple holds a key, a title and a description. The key is compared with mode to
        // mark the selected card and is sent as the target mode to the switch action.
        val options = listOf(
            Triple("single", "Single subdomain for everything", "One subdomain serves all your share links. One CNAME record."),
            Triple("separate", "Separate subdomain per feature", "A dedicated subdomain for each link type. One CNAME record per feature."),
        )
        Column(
            modifier = Modifier.semanticsLabel("Custom domain mode"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            options.forEach { (key, title, description) ->
                val selected = mode == key
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(if (canManage && !savingMode.value) 1f else 0.6f)
                        .background(if (selected) Palette.card else SettingsTheme.raised, ContinuousShape(Metrics.webCardRadius))
                        .border(1.dp, if (selected) Palette.ink.copy(alpha = 0.40f) else Palette.cardBorder, ContinuousShape(Metrics.webCardRadius))
                        .tap(enabled = canManage && !savingMode.value, false) {
                            // The haptic fires before the guard, so a tap on the already selected
                            // card still gives feedback.
                            Haptic.selection()
                            // Ignore taps on the current mode or while a save is in progress
                            if (key == mode || savingMode.value) return@tap
                            // A new action is built for each tap and invoked immediately. It
                            // receives the same MutableState objects this class holds.
                            CustomDomainsModeSwitchAction(key, mode, scope, savingMode, all, loading)()
                        }
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Modifier order draws the ring at the full 15dp, then pads 3dp inside it.
                        // The filled dot is therefore 9dp across and appears only when the card is
                        // selected.
                        Box(
                            modifier = Modifier
                                .size(15.dp)
                                .border(1.dp, if (selected) Palette.ink else Palette.hairline, CircleShape)
                                .padding(3.dp)
                                .background(if (selected) Palette.ink else Color.Transparent, CircleShape),
                        )
                        Text(
                            text = title,
                            style = Type.sans(size = 14.sp, weight = FontWeight.Medium, color = Palette.ink),
                        )
                    }
                    // The description sits under the title row in the secondary colour.
                    Text(
                        text = description,
                        style = Type.sans(size = 12.sp, color = Palette.secondary),
                    )
                }
            }
        }
    }

}
