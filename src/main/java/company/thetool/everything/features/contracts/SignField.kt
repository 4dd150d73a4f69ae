/*
 * Holds one placed field's page position, size and input settings, built by `of` from a record
 * whose nested "config" supplies the options, multi flag and number format. Companion helpers map
 * a type string to placeholder text and an icon.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Icon

/** A field to place on the document, as the signer sees it. */
data class SignField(
    val id: String,
    val type: String,
    val page: Int,
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val required: Boolean,
    val autoDate: Boolean,
    val options: List<String>,
    val multi: Boolean,
    val numberFormat: String?,
) {
    /**
     * Signature and initials fields count as stamps; every other type does not.
     */
    val isStamp: Boolean get() = type == "signature" || type == "initials"
    /**
     * A date field is auto-filled only when its `autoDate` flag is also set.
     */
    val isAutoDate: Boolean get() = type == "date" && autoDate

    companion object {
        /**
         * Defaults fill gaps: id "", type "text", page 1, width 120, height 30. A null "required"
         * means required. The page is truncated, so 2.7 becomes page 2. Options with no text are
         * dropped.
         */
        fun of(r: J): SignField {
            val cfg = r["config"]
            return SignField(
                id = r["id"].text ?: "",
                type = r["type"].text ?: "text",
                page = r["page_number"].double?.toInt() ?: 1,
                x = r["x_position"].num,
                y = r["y_position"].num,
                width = r["width"].double ?: 120.0,
                height = r["height"].double ?: 30.0,
                required = if (r["required"].isNull) true else r["required"].bool,
                autoDate = r["auto_date"].bool,
                options = cfg["options"].array.mapNotNull { it.text },
                multi = cfg["multi"].bool,
                numberFormat = cfg["numberFormat"].text,
            )
        }

        /**
         * The default type "text" falls to "Fill".
         */
        fun placeholderLabel(type: String): String =
            when (type) {
                "signature" -> "Sign here"
                "initials" -> "Initial here"
                "date" -> "Date"
                "dropdown" -> "Select"
                "number" -> "Enter number"
                else -> "Fill"
            }

        fun placeholderIcon(type: String): Icon =
            when (type) {
                "signature", "initials" -> Icon.edit
                "date" -> Icon.calendar
                "dropdown" -> Icon.chevronDown
                "number" -> Icon.tag
                else -> Icon.navForms
            }
    }
}
