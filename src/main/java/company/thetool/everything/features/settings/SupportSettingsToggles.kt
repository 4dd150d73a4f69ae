/*
 * Shows two switches that turn automatic ticket creation from chats and from email on or off. Each
 * switch reads its checked value from the support settings and sends a one-key map to patch when
 * toggled.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.SupportSettingsToggles(
    supportSettings: SJ,
    scope: CoroutineScope,
    settingsState: MutableState<SJ?>,
) {
    val autoChat = supportSettings["auto_create_from_chat"].isTrue()
    // Keyed on scope, so the same lambda instance is passed across recompositions while scope
    // stays the same; the explicit Unit makes the lambda return Unit whatever patch returns.
    val createFromChat = remember(scope) {
        { value: Boolean ->
            patch(scope, settingsState, mapOf("auto_create_from_chat" to value))
            Unit
        }
    }
    SettingsToggleRow(
        "Create tickets from Support chats",
        "New website-chat conversations on a Support channel open a ticket.",
        checked = autoChat,
        onCheckedChange = createFromChat,
    )
    val autoEmail = supportSettings["auto_create_from_email"].isTrue()
    val createFromEmail = remember(scope) {
        { value: Boolean ->
            patch(scope, settingsState, mapOf("auto_create_from_email" to value))
            Unit
        }
    }
    SettingsToggleRow(
        "Create tickets from support email",
        "Mail forwarded to your support address opens a ticket.",
        checked = autoEmail,
        onCheckedChange = createFromEmail,
    )
}
