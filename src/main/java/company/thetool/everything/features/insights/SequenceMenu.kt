/*
 * Builds a composable sequence picker from cat's sequence entries, writing the chosen id back into
 * the shared widget config.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Sequence menu; an empty pick clears the sequence filter. */
internal fun sequenceMenu(cat: J, configState: MutableState<WidgetSpec.Config>) = @Composable {
    var config by configState
    val seqs = cat["sequences"].array.mapNotNull { t ->
        t["id"].text?.let { Triple(it, t["name"].text ?: it, true) }
    }
    // A null sequenceId shows as "", so the "Any sequence" row reads as selected, and picking that
    // row stores null again.
    BuilderMenu(
        listOf(Triple("", "Any sequence", true)) + seqs,
        config.sequenceId ?: "",
        remember { { v: String -> config = config.copy(sequenceId = v.takeUnless { it.isEmpty() }) } },
    )
}
