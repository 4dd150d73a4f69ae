/*
 * Builds a composable tag picker from cat's tag entries, writing the chosen tag id into the shared
 * widget config.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Tag menu; an empty pick clears the tag filter. */
internal fun tagMenu(cat: J, configState: MutableState<WidgetSpec.Config>) = @Composable {
    var config by configState
    val tags = cat["tags"].array.mapNotNull { t ->
        t["id"].text?.let { Triple(it, t["name"].text ?: it, true) }
    }
    // The "" key maps to and from a null tagId, so "Any tag" both shows and sets the unfiltered
    // state.
    BuilderMenu(
        listOf(Triple("", "Any tag", true)) + tags,
        config.tagId ?: "",
        remember { { v: String -> config = config.copy(tagId = v.takeUnless { it.isEmpty() }) } },
    )
}
