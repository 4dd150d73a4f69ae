package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One option for a constrained `details.*` field (`status` / `persona` / `department` /
 * `source`), carrying its `label`/`value`/`color`. Statuses use slug ids (`default-prospect`, or a
 * custom id); other kinds use their value as the id.
 */
data class RecordOption(val id: String, val value: String, val label: String, val color: String) {
    /** The row id for update/delete, when the option is neither a default nor keyed by its value. */
    val editableId: String? get() {
        // Defaults and options whose id equals their value (the fallback in of) have no separate
        // row to update or delete.
        if (id.startsWith("default-") || id == value) return null
        return id
    }

    companion object {
        /** The built-in statuses. */
        val defaultStatuses: List<RecordOption> = listOf(
            RecordOption("default-none", "none", "No status", "gray"),
            RecordOption("default-prospect", "prospect", "Prospect", "blue"),
            RecordOption("default-active", "active", "Active", "green"),
            RecordOption("default-inactive", "inactive", "Inactive", "darkgray"),
            RecordOption("default-customer", "customer", "Customer", "violet"),
            RecordOption("default-churned", "churned", "Churned", "red"),
        )

        /** The fixed email-verification statuses; some colors are theme names (`destructive`/`gray`)
         *  rather than hexes. */
        val emailStatuses: List<RecordOption> = listOf(
            RecordOption("valid", "valid", "Valid", "#10B981"),
            RecordOption("invalid", "invalid", "Invalid", "destructive"),
            RecordOption("questionable", "questionable", "Questionable", "#F59E0B"),
            RecordOption("no_status", "no_status", "No status", "gray"),
        )

        /** Decodes one option row; needs at least a `value`. */
        fun of(json: JsonElement?): RecordOption? {
            val obj = json as? JsonObject ?: return null
            // A row without a readable value is rejected. The id and label fall back to the value,
            // and the color to gray. For example, {"value":"vip"} gives
            // ("vip","vip","vip","gray"), whose editableId is null.
            val value = asText(obj["value"]) ?: return null
            val id = asText(obj["id"]) ?: value
            val label = asText(obj["label"]) ?: value
            val color = asText(obj["color"]) ?: "gray"
            return RecordOption(id, value, label, color)
        }
    }
}
