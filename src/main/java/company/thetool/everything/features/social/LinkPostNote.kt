/*
 * Shows a link note in a lazy list item, using the element's "reason" text when present and a
 * fixed hint about syncing recent posts otherwise.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.data.str
import kotlinx.serialization.json.JsonElement

@Composable
internal fun LazyItemScope.LinkPostNote(d: JsonElement) = LinkNote(
    str(d, "reason")
        ?: ("None of the author's recent posts have synced yet. Open their profile on LinkedIn or X with " +
            "the extension installed, then try again."),
)
