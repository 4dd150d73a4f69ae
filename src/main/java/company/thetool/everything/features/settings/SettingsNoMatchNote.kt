package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Empty-search note shown when nothing matches the query held in [queryState]. */
internal class SettingsNoMatchNote(private val queryState: MutableState<String>) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // The query is trimmed so that leading or trailing spaces don't show inside the quotes.
        SettingsNote("No settings match “${queryState.value.trim()}”.", topPad = 14)
    }
}
