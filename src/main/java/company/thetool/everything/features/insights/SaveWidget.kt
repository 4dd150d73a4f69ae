/*
 * Sends the builder's title, viz and config as one body. It patches when the widget has an id and
 * posts otherwise, then gives haptic feedback and calls onSaved before onDismiss; failures show a
 * toast.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

/** Creates a widget, or patches it when `widget` has an id. */
internal suspend fun saveWidget(
    widget: JsonNode?,
    editBase: String?,
    addPath: String,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    title: androidx.compose.runtime.MutableState<String>,
    viz: androidx.compose.runtime.MutableState<String>,
    config: androidx.compose.runtime.MutableState<WidgetSpec.Config>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
) {
    val body = mapOf<String, Any?>(
        "title" to builderTitle(title).trim().ifEmpty { null },
        "viz" to builderViz(viz),
        "config" to builderConfig(config).json,
    )
    try {
        val id = widget?.get("id")?.text
        // When editBase is null, the patch goes to addPath plus the id.
        if (id != null) InsightService.patch("${editBase ?: addPath}/$id", body)
        else InsightService.post(addPath, body)
        Haptic.success()
        onSaved(); onDismiss()
    } catch (e: Api.Failure) {
        // Uses the failure's own message when it has one.
        Toasts.error(e.message ?: if (widget == null) "Couldn't add the widget" else "Couldn't save the widget")
    } catch (_: Exception) {
        Toasts.error(if (widget == null) "Couldn't add the widget" else "Couldn't save the widget")
    }
    // Runs after success or any caught exception, so the flag is cleared either way.
    saving.setSaving(false)
}
