/*
 * Renders the settings search results inside a column. A non-empty list of matching entries
 * becomes one tappable row per entry, and an empty list becomes a note block naming the query.
 * Each row tap passes the shared query state, focus manager and navigator to
 * openSettingsSearchEntry together with that row's entry. The no-match note reads that same query
 * state.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** Search results: one row per matching entry with its label, description and tab label,
 *  opening the entry on tap; a note block when nothing matches. */
internal class SearchResults(
    private val hits: List<SettingsSearchEntry>,
    private val queryState: MutableState<String>,
    private val focus: FocusManager,
    private val nav: AppNav,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // With no hits the rows are replaced by the note, which shows the current query text
        // trimmed of surrounding whitespace.
        if (hits.isEmpty()) {
            SettingsBlock {
                SettingsNoMatchNote(queryState).invoke(this)
            }
        } else {
            // Dividers go only between rows because index 0 skips one, so three hits give two
            // dividers.
            hits.forEachIndexed { i, bookmark ->
                if (i > 0) SettingsDivider()
                // settingsPress comes before padding in the modifier chain, so the padded area is
                // part of the tap target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .settingsPress(onClick = { openSettingsSearchEntry(focus, nav, queryState, bookmark) })
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives the text column the width left over after the tab label, so
                    // a long label wraps instead of pushing the tab label off the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(bookmark.label, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                        // An entry with a null description shows only its label.
                        bookmark.description?.let {
                            Text(it, style = Type.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // The row aligns to the top, so a 2dp top pad shifts the smaller tab label
                    // down beside the label text.
                    Text(
                        bookmark.tabLabel,
                        modifier = Modifier.padding(top = 2.dp),
                        style = Type.sans(12.sp, color = Palette.secondary),
                    )
                }
            }
        }
    }
}
