/*
 * Models one field a recipient fills on a contract page, built from a JSON row through J and
 * giving a display label from its type and config.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

// One field placed on the contract for a recipient.
data class PrepField(
    val id: String, val recipientId: String, val type: String,
    val page: Int, val x: Double, val y: Double, val width: Double, val height: Double,
    val autoDate: Boolean, val config: JsonElement,
) {
    /**
     * Example: type number with numberFormat currency gives "Number (currency)", while format
     * "number" or none gives "Number"; other types capitalise the first letter.
     */
    val label: String get() {
        val cfg = J(config)
        return when {
            type == "date" && autoDate -> "Date (auto)"
            type == "dropdown" -> "Dropdown" + if (cfg["multi"].bool) " (multi)" else ""
            type == "number" -> "Number" + (cfg["numberFormat"].text?.takeIf { it != "number" }?.let { " ($it)" } ?: "")
            else -> type.replaceFirstChar { it.uppercase() }
        }
    }

    companion object {
        /**
         * Missing keys fall back to empty ids, type text, page 1 and a 120 by 30 size; page_number
         * is truncated, so 2.7 becomes 2.
         */
        fun of(r: J) = PrepField(
            id = r["id"].text ?: "",
            recipientId = r["recipient_id"].text ?: "",
            type = r["type"].text ?: "text",
            page = r["page_number"].double?.toInt() ?: 1,
            x = r["x_position"].num,
            y = r["y_position"].num,
            width = r["width"].double ?: 120.0,
            height = r["height"].double ?: 30.0,
            autoDate = r["auto_date"].bool,
            config = r["config"].element ?: JsonNull,
        )
    }
}
