package company.thetool.everything.features.insights

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

/** Remove a widget from a custom report. Failures are shown as a toast. */
internal suspend fun deleteWidget(reportId: String, widgetId: String, onChanged: () -> Unit) {
    try {
        val path = "/api/reports/custom/$reportId/widgets/$widgetId"
        InsightService.delete(path)
        // onChanged runs only when the delete returned without throwing.
        Haptic.success(); onChanged()
    } catch (_: Exception) { Toasts.error("Couldn't delete the widget") }
}
