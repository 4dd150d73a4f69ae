/*
 * Shows the stored failure message as the body of an empty-state note about loading docs.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.EmptyNote

@Composable
fun DocsFailureItem(failure: MutableState<String>) {
    EmptyNote(title = "Couldn't load docs", body = failure.value)
}
