/*
 * A lazy-list row that, when tapped, inserts a tag named after the trimmed search text and merges
 * the new row into the caller's state. The caller owns all of the MutableState holders. The tap
 * handler launches on the given scope and writes the inserted row into tags and its id into
 * selected. It then clears search and finally passes the row to onToggle. busy gates the tap so a
 * new insert cannot start while one is running, and it is cleared after success or failure.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The row that creates a new tag from the search text. */
@Composable
internal fun LazyItemScope.CreateTagItem(
    scope: CoroutineScope,
    onToggle: (J) -> Unit,
    busy: MutableState<Boolean>,
    search: MutableState<String>,
    tags: MutableState<List<J>?>,
    selected: MutableState<Set<String>>,
) {
    Row(
        Modifier.fillMaxWidth()
            .tap(enabled = !busy.value, pressedScale = 1f) {
                // Set before launching, so a second tap during the request is ignored through the
                // enabled flag.
                busy.value = true
                scope.launch {
                    try {
                        val row = CAPI.insert(
                            "tags",
                            mapOf("owner_id" to CAPI.me().id, "name" to search.value.trim(), "color" to "#E5E0EE"),
                        )
                        // A null tag list is treated as empty, so the first created tag is still
                        // added.
                        tags.value = (tags.value ?: emptyList()) + row
                        selected.value = selected.value + (row["id"].text ?: "")
                        search.value = ""
                        onToggle(row)
                    } catch (e: Exception) {
                        CToasts.show("Failed to create tag", true)
                    }
                    // Runs after both branches, so the row is enabled again whether the insert
                    // worked or failed.
                    busy.value = false
                }
            }
            .padding(horizontal = Metrics.gutter, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconView(Icon.plus, 15.dp)
        Text("Create “${search.value.trim()}”", style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
    }
}
