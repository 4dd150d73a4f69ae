/*
 * Shows the saved purposes as rows that can be renamed or deleted, followed by either an add row
 * or an "Add purpose" button, chosen by adding. Each edit is sent to the settings server first.
 * The new list is built from the purposes passed in and handed to onChange only after that call
 * returns, so the caller keeps the list. Failures show a toast and leave the list as it was.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

// ── PURPOSES section ──

@Composable
internal fun ColumnScope.PurposesSectionBlock(
    purposes: List<SJ>,
    scope: CoroutineScope,
    onChange: (List<SJ>) -> Unit,
    adding: MutableState<Boolean>,
) {
    // Keyed on the id, so a row's typed name and its save on leaving stay with it when a row above goes.
    for (sj in purposes) key(sj["id"].str) {
        val id = sj["id"].str
        val name = sj["name"].str
        ListRow(
            name = name,
            onSave = { newName ->
                scope.launch {
                    try {
                        val s = SettingsHTTP.patch("/api/calling/purposes", mapOf("id" to id, "name" to newName))
                        if (s["purpose"].exists)
                            // Only the row whose id matches is replaced by the server's copy, so
                            // with a, b, c and b renamed the result is a, new b, c. If the reply
                            // has no "purpose", the list stays the same but the success haptic
                            // still plays.
                            onChange(purposes.map { if (it["id"].string == id) s["purpose"] else it })
                        Haptic.success()
                    } catch (e: Exception) {
                        SettingsToaster.error("Failed to rename")
                    }
                }
            },
            onDelete = {
                scope.launch {
                    // The row is removed locally only after the server call succeeds
                    runCatching {
                        // The id is URL-encoded so that spaces or "&" cannot break the query
                        // string.
                        SettingsHTTP.delete("/api/calling/purposes?id=${URLEncoder.encode(id, "UTF-8")}")
                    }.onFailure {
                        // Cancellation gets no error toast. In either case the coroutine returns
                        // here and skips the haptic and the removal.
                        if (it !is CancellationException) SettingsToaster.error("Failed to delete")
                        return@launch
                    }
                    Haptic.medium()
                    onChange(purposes.filter { it["id"].string != id })
                }
            },
        )
    }

    Box(modifier = Modifier.padding(top = 4.dp)) {
        if (adding.value) {
            SupportCallsAddRow(
                placeholder = "Purpose name",
                onAdd = { name, _ ->
                    var ok = false
                    try {
                        // The lambda returns ok, which is true only when the post and the steps
                        // after it did not throw.
                        val s = SettingsHTTP.post("/api/calling/purposes", mapOf("name" to name))
                        if (s["purpose"].exists) onChange(purposes + s["purpose"])
                        // When the post throws, this line is skipped, so adding stays true and the
                        // add row stays on screen.
                        adding.value = false
                        Haptic.success()
                        ok = true
                    } catch (e: Exception) {
                        SettingsToaster.error("Failed to add")
                    }
                    ok
                },
                onCancel = { adding.value = false },
            )
        } else {
            // Setting adding recomposes this box, which then shows the add row in place of the
            // button.
            SupportCallsOutlineButton(title = "Add purpose", icon = Icon.plus, action = { adding.value = true })
        }
    }
}
