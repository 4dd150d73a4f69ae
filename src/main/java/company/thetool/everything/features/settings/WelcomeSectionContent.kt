/*
 * Lays out the welcome-message editor between the brand fields and the bubble and position
 * controls. The message is edited as local draft state and saved through saveWelcomeMessage in two
 * cases: on blur, and on disposal when the user typed and the draft still differs from
 * model.settings.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Welcome message + bubble appearance + position. */
@Composable
fun WelcomeSectionContent(
    model: WCModel,
    settings: SJ,
    scope: CoroutineScope,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BrandFields(model)
        // Local draft; persists on blur or with the page left while typing, patched when it differs from the saved value.
        var welcome by remember { mutableStateOf(settings["welcome_message"].string ?: "") }
        // A plain array rather than Compose state, so setting the flag on each keystroke causes no
        // recomposition. Only the dispose check reads it.
        val edited = remember { booleanArrayOf(false) }
        // The app's scope: the page's own is cancelled as it goes.
        DisposableEffect(Unit) {
            onDispose {
                // Compares the draft with model.settings at dispose time, not with the starting
                // value. If a blur save has already landed, no second patch is sent.
                if (edited[0] && welcome != (model.settings?.get("welcome_message")?.string ?: "")) {
                    AppSession.scope.launch { saveWelcomeMessage(model, welcome) }
                }
            }
        }
        // On blur the draft is saved whenever it differs from the stored value, whether or not the
        // edited flag is set. For example, stored "Hi" and draft "Hi!" patches once.
        SettingsTextArea(
            label = "Welcome message",
            value = welcome,
            placeholder = "Hi! How can we help?",
            onValueChange = { welcome = it; edited[0] = true },
            height = 70.dp,
            onBlur = {
                val saved = model.settings?.get("welcome_message")?.string ?: ""
                if (welcome != saved) scope.launch { saveWelcomeMessage(model, welcome) }
            },
        )
        // Bubble and position controls take only the model, not the settings snapshot.
        BubbleSection(model)
        PositionPicker(model)
    }
}
