package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Body of the installed-apps section: a loading skeleton while apps are unknown,
 * an empty state with a create action, or the grid of installed apps.
 */
@Composable
internal fun ColumnScope.AppsSettingsScreenColumnContent(
    model: AppsModel,
    creating: MutableState<Boolean>,
    openInstall: MutableState<String?>,
) {
    val apps = model.apps
    when {
        // A null apps list means not loaded yet, so three placeholder rows are shown.
        apps == null -> Grid((0 until 3).toList()) { SkeletonRow() }
        apps.isEmpty() && model.firstParty.isEmpty() -> EmptyApps { creating.value = true }
        // Empty apps with a non-empty firstParty matches no branch, so nothing is drawn here.
        apps.isNotEmpty() -> Grid(apps) { app ->
            AppCard(app) { openInstall.value = app.get("installId").str }
        }
    }
}
