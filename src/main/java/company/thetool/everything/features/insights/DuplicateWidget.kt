package company.thetool.everything.features.insights

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

/** Duplicate a widget on a custom report. Failures are shown as a toast. */
internal suspend fun duplicateWidget(reportId: String, viz: String?, widget: JsonNode, onChanged: () -> Unit) {
    try {
        val path = "/api/reports/custom/$reportId/widgets"
        // The copy keeps the raw config; a present title gets " (copy)" appended, a missing title
        // stays null.
        InsightService.post(path, mapOf("viz" to viz, "config" to widget["config"].raw, "title" to widget["title"].text?.plus(" (copy)")))
        Haptic.success(); onChanged()
    } catch (_: Exception) { Toasts.error("Couldn't add the widget") }
}
