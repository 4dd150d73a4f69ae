/*
 * Builds a callback that hides the given menu when invoked.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState

fun closeMenu(menu: MutableState<Boolean>): () -> Unit =
    { setMenuVisible(menu, false) }
