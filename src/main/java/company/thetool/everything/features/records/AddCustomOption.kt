/*
 * Appends a new option to a custom field on the server, then reports the saved field and the new
 * selection to the caller.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.AppJson
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

internal suspend fun addCustomOption(field: JsonObject, name: String, onSave: (Any?) -> Unit, multi: Boolean, selected: List<String>, onFieldSaved: (JsonObject) -> Unit) {
    // The existing options are re-encoded and the new one goes last, with the name as both value
    // and label and a fixed colour, so the whole list is sent back.
    val options = field.rows("options").map(AppJson::encodeAny) + AppJson.encodeAny(mapOf("value" to name, "label" to name, "color" to "#DCE8F0"))
    try {
        val saved = RecordsService.patch("/api/custom-fields", mapOf("id" to field.id, "options" to options)) as? JsonObject
        // The server reply may nest the field under "field"; if it does not, the reply object
        // itself is passed on.
        saved?.let { onFieldSaved(it.row("field") ?: it) }
        // This runs even when the reply is not a JsonObject. Example: with multi set, selected
        // ["a"] and name "b", this yields ["a","b"].
        onSave(if (multi) selected + name else name)
    } catch (e: Exception) {
        // On failure neither callback runs.
        Toasts.error("Failed to add option")
    }
}
