package company.thetool.everything.ui.kit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

// Composable content lambda of the page bar, carrying its captured arguments.
class SwitcherPageRestart(
    val title: String,
    val switcher: PageBarSwitcher,
    val subtitle: String,
    val items: List<PageBarAction>,
    val extras: List<PageBarAction>,
    val count: Int,
    val leading: (@Composable () -> Unit)?,
    val trailing: (@Composable RowScope.() -> Unit)?,
    val enabled: Boolean,
    val key: Long,
    val slot: (@Composable RowScope.(Int) -> Unit)?,
    val rowIndex: Int,
    val colIndex: Int,
    val depth: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Passes every captured value, then the composer and its changed flags, to restartSwitcherPage in
   * constructor order, so the argument order must match that call.
   */
  override operator fun invoke(composer: Composer, changed: Int) {
    restartSwitcherPage(title, switcher, subtitle, items, extras, count, leading, trailing, enabled, key, slot, rowIndex, colIndex, depth, composer, changed)
  }
}
