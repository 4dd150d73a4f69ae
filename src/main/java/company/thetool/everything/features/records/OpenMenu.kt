/*
 * Builds a callback that shows the given menu when invoked.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState

fun openMenu(menu: MutableState<Boolean>): () -> Unit =
    { setMenuVisible(menu, true) }
