/*
 * Builds a lazy-list note saying links couldn't load, with the message taken from failureOf on the
 * shared failure state.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.EmptyNote

internal fun FailureNoteItem(
    failure: MutableState<String?>,
): @Composable LazyItemScope.() -> Unit = {
    EmptyNote(title = "Couldn't load links", message = failureOf(failure))
}
