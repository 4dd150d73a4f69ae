/*
 * Renders a full-width line of text hinting at the "/" command menu. Tapping it calls
 * store.ensureFirstRow.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** Standalone line hinting at “/” commands; tapping it makes sure the document has a first row. */
internal class DocHintItem(private val store: DocEditorStore) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Uses 17 sp sans text in the ink colour at 30% alpha.
        val hint = Type.sans(17.sp, color = Palette.ink.copy(alpha = 0.3f))
        // tap comes before padding in the modifier chain, so the gutter and vertical padding also
        // respond to taps. The horizontal inset uses DocLayout.gutter.
        Text(
            "Write, or press '/' for commands",
            modifier = Modifier.fillMaxWidth()
                .tap(pressScale = 1f, onClick = remember(store) { { store.ensureFirstRow() } })
                .padding(horizontal = DocLayout.gutter, vertical = 3.dp),
            style = hint,
        )
    }
}
