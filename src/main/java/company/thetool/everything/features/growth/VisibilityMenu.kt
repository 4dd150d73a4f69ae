/*
 * Renders a two-item menu that writes the lowercase keys "private" or "public" into the shared
 * visibility state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.GlassMenu

/**
 * Visibility `GlassMenu` (Private / Public).
 */
internal class VisibilityMenu(private val visibility: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // Any value other than "public", including an empty one, is labelled Private, though
        // neither item is then marked selected.
        GlassMenu(label = { MenuValue(if (visibility.value == "public") "Public" else "Private") }) {
            item("Private", selected = visibility.value == "private") { visibility.value = "private" }
            item("Public", selected = visibility.value == "public") { visibility.value = "public" }
        }
    }
}
