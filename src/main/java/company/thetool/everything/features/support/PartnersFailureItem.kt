/*
 * Shows a fixed partners-load error title above the failure message, and recomposes whenever the
 * message in state changes.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.EmptyNote

@Composable
internal fun PartnersFailureItem(failure: MutableState<String>) {
    EmptyNote("Couldn't load partners", failure.value)
}
