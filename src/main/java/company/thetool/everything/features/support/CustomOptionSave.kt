/*
 * Adds a named option to a custom field by sending the field's whole option list, then reports the
 * saved field and the new selection to the callbacks.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP

internal suspend fun saveCustomOption(options: List<Pair<String, String?>>, name: String, onFieldSaved: (SJ) -> Unit, field: SJ, onSave: (Any?) -> Unit, multiple: Boolean, current: List<String>) {
    // Existing options keep a color only when one is set, and the new name is appended without
    // one.
    val next = options.map { o -> if (o.second != null) mapOf("value" to o.first, "color" to o.second) else mapOf("value" to o.first) } + mapOf("value" to name)
    val res = runCatching { SettingsHTTP.patch("/api/custom-fields", mapOf("id" to field["id"].str, "options" to next)) }.getOrNull()
    if (res == null) SupportToasts.show("Couldn't add the option")
    else {
        // Uses the server's field object when present, otherwise rebuilds it locally from the sent
        // list.
        onFieldSaved(if (res["field"].isObject) res["field"] else field.with("options", next))
        onSave(if (multiple) current + name else name)
    }
}
