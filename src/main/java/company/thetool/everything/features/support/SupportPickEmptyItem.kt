/*
 * Renders the picker's empty state as one full-width, centered line of secondary-colored text,
 * padded 24dp above and below, for use as lazy list item content.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** Empty state shown when there are no rows of the picked kind. */
internal class SupportPickEmptyItem(private val kind: SupportPickKind) {
    /**
     * The LazyItemScope receiver means this is invoked from inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Every kind except Contact gets the noun companies, so Company shows "No companies
        // found".
        val noun = if (kind == SupportPickKind.Contact) "contacts" else "companies"
        Text(
            "No $noun found",
            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
            textAlign = TextAlign.Center,
            style = Type.sans(14.sp, color = Palette.secondary),
        )
    }
}
