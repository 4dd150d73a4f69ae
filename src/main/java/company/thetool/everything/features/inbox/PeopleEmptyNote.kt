/*
 * Shows the people empty-state note: the no-conversations title when failedMessage gives null,
 * otherwise the load-failure title, with that same result passed alongside.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.EmptyNote

@Composable
internal fun LazyItemScope.PeopleEmptyNote(failed: MutableState<String?>) {
    EmptyNote(
        if (failedMessage(failed) == null) "No conversations yet" else "Could not load people",
        failedMessage(failed),
    )
}
