package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav

/** One section listing [rows] as tab rows, separated by inset dividers; the first section
 *  (index 0) also leads with the profile row. */
internal class SettingsTabRows(
    private val index: Int,
    private val nav: AppNav,
    private val rows: List<SettingsTab>,
) {
    @Composable
    fun invoke(sectionScope: ColumnScope) {
        if (index == 0) {
            MeRow { nav.open(SettingsTab.Profile.href) }
        }
        // A divider goes before every row except the first; in section 0 the first row also gets
        // one, because it follows the profile row.
        rows.forEachIndexed { i, tab ->
            if (i > 0 || index == 0) SettingsDivider(indent = 58.dp)
            TabRow(tab = tab, onClick = { nav.open(tab.href) })
        }
    }
}
