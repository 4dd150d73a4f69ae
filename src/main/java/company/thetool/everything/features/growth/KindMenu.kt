/*
 * Renders a dropdown for the framework kind. Its label shows the display name paired with the
 * current key in `frameworkKinds`, or the raw key if none matches, and choosing an item writes its
 * key into the shared state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.GlassMenu

/**
 * Kind `GlassMenu` listing [frameworkKinds].
 */
internal class KindMenu(private val kind: MutableState<String>) {
    @Composable
    operator fun invoke() {
        GlassMenu(
            label = {
                MenuValue(frameworkKinds.firstOrNull { it.first == kind.value }?.second ?: kind.value)
            },
        ) {
            frameworkKinds.forEach { (v, l) -> item(l, selected = v == kind.value) { kind.value = v } }
        }
    }
}
