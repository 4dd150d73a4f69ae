/*
 * Draws a full-width blank Box, 320 dp tall, as an item in the document's lazy list. A tap on it
 * calls the store's appendEmptyRowAndFocus.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.tap

/** Empty space below the content; tapping it appends an empty row at the end and focuses it. */
internal class DocAppendItem(private val store: DocEditorStore) {
    /**
     * The click lambda is remembered with store as its key, so recompositions reuse one instance
     * until the store object changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Haptics are off and the press scale stays at 1, so tapping the blank space gives no felt
        // or scaled press response.
        Box(
            modifier = Modifier.fillMaxWidth().height(320.dp)
                .tap(
                    haptic = false,
                    pressScale = 1f,
                    onClick = remember(store) { { store.appendEmptyRowAndFocus() } },
                ),
        )
    }
}
