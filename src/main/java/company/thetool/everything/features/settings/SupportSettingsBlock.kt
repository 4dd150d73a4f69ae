/*
 * Lays out the support settings content in a 16 dp settings block and forwards every change it
 * emits to patch.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.SupportSettingsCard(
    supportSettings: SJ,
    mailboxesState: MutableState<List<SJ>>,
    scope: CoroutineScope,
    settingsState: MutableState<SJ?>,
    membersState: MutableState<List<SJ>>,
) {
    SettingsBlock(16.dp) {
        // Reading both states' values here ties recomposition of this card to changes in the
        // mailbox and member lists.
        SupportSettingsContent(supportSettings, mailboxesState.value, membersState.value) {
            patch(scope, settingsState, it)
        }
    }
}
