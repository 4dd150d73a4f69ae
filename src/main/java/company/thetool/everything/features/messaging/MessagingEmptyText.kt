package company.thetool.everything.features.messaging

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

private class MessagingEmptyText(private val scope: MutableState<String>, private val search: String): @Composable (LazyItemScope) -> Unit {
    @Composable override operator fun invoke(item: LazyItemScope) {
        // Only an exact, case-sensitive "internal" gets the team text. Any other value, empty
        // included, shows the community text.
        // A search that matches nothing says so, rather than that there are no conversations.
        val label = if (search.isNotBlank()) "No conversations match “${search.trim()}”."
            else if (scope.value == "internal") "No team conversations yet." else "No community conversations yet."
        // The 50dp vertical padding sets the empty-state height inside the list.
        Text(label, Modifier.fillMaxWidth().padding(vertical = 50.dp), textAlign = TextAlign.Center, style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.55f)))
    }
}

/** The empty note of the room list, worded for the [scope] shown and the [search] typed. */
@Composable
internal fun LazyItemScope.MessagingEmptyRoomsItem(scope: MutableState<String>, search: String) = MessagingEmptyText(scope, search)(this)
