package company.thetool.everything.ui.kit

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Recomposes a switcher [Page] with the arguments [SwitcherPageRestart] captured:
 * [subtitle] is the bar's header text, [enabled] shows the backdrop, [key] is the background
 * colour's packed value, and [slot] lays the content out in a row under the bar, given
 * [rowIndex]. [colIndex] and [depth] are the captured change flags, which a forced recomposition
 * does not need.
 */
fun restartSwitcherPage(
    title: String,
    switcher: PageBarSwitcher,
    subtitle: String,
    items: List<PageBarAction>,
    extras: List<PageBarAction>,
    count: Int,
    leading: (@Composable () -> Unit)?,
    trailing: (@Composable RowScope.() -> Unit)?,
    enabled: Boolean,
    key: Long,
    slot: (@Composable RowScope.(Int) -> Unit)?,
    rowIndex: Int,
    colIndex: Int,
    depth: Int,
    composer: Composer,
    changed: Int,
) = runComposable(composer) {
    Page(title, switcher, subtitle, items, extras, count, leading, trailing, enabled, Color(key.toULong())) { padding ->
        if (slot != null) Row(Modifier.padding(padding)) { slot(rowIndex) }
    }
}
