/*
 * Renders a row that creates a label from the trimmed text, appends it to FolderCache.labels and
 * passes it to onPick. The in-progress flag and error message are MutableState objects owned by
 * the caller, which this row only reads and sets.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.data.GmailLabel
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PanelRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateLabelRow(
    private val trimmed: String,
    private val scope: CoroutineScope,
    private val onPick: (GmailLabel) -> Unit,
    private val creating: MutableState<Boolean>,
    private val failed: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val label = if (creating.component1()) "Creating..." else "Create “$trimmed”"
        val icon = Icon.plus
        val rowOnClick = remember(scope, trimmed, onPick) {
            {
                // Ignores taps while a create is running, so one label is never requested twice.
                if (!creating.component1()) {
                    creating.component2()(true)
                    scope.launch {
                        try {
                            val created = InboxService.createLabel(trimmed)
                            FolderCache.labels = FolderCache.labels + created
                            onPick(created)
                        } catch (e: Exception) {
                            // On failure the message, possibly null, goes into failed, and nothing
                            // is cached or picked.
                            failed.component2()(e.message)
                        } finally {
                            // Clears the flag after success or failure so the row accepts taps
                            // again.
                            creating.component2()(false)
                        }
                    }
                }
            }
        }
        PanelRow(label, icon, onClick = rowOnClick)
    }
}
