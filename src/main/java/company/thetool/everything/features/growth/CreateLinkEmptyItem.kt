/*
 * Builds the lazy-list item shown when there are no links yet. Its "+ Link" action calls
 * setCreating with the shared creating state and true.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Icon

/**
 * Returns the item's content as a lambda instead of drawing it, so a lazy list can add it as an
 * item.
 */
internal fun CreateLinkEmptyItem(
    creating: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    GrowthEmpty(
        icon = Icon.navLinks,
        title = "Create your first link",
        body = "Paste it into a LinkedIn, X or Reddit post and every click shows up here: where it came from, and who it was when we can tell.",
        action = "+ Link" to { setCreating(creating, true) },
    )
}
