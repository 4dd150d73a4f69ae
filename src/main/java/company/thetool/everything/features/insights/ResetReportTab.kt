package company.thetool.everything.features.insights

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts

/** Deletes the tab's saved layout and reloads it; any failure shows an error toast. */
private suspend fun resetReportTab(path: String, load: InsightLoad) {
    try {
        InsightService.delete(path)
        Haptic.success()
        Toasts.show(Toast("Reset to the default layout", icon = Icon.undo))
        // This runs after the success toast; if it throws, the error toast follows it.
        load.load(path, force = true)
    } catch (e: Exception) {
        Toasts.error("Couldn't reset this tab")
    }
}
