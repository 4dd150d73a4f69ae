/*
 * Lays out the space's root items flagged aboveLine as one top-aligned column of ItemRow entries,
 * sharing the openFolders state across rows and routing opens through sidebarContentOpen.
 */
package company.thetool.everything.nav

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp

@Composable
internal fun AnimatedVisibilityScope.SidebarRootItems(
    roots: List<SpaceItem>, space: UserSpace, openFolders: MutableState<Set<String>>,
    current: String, onDismiss: () -> Unit, nav: AppNav, gutter: Dp,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A toggle removes the key if present, else adds it, and assigns a new set rather than
        // mutating the old one, so the state write triggers recomposition.
        roots.filter { it.aboveLine }.forEach { root ->
            ItemRow(root, space, openFolders.value, onToggle = {
                openFolders.value = if (openFolders.value.contains(it)) openFolders.value - it else openFolders.value + it
            }, current = current, onOpen = { sidebarContentOpen(onDismiss, nav, it) }, stripWidth = gutter, 0)
        }
    }
}
