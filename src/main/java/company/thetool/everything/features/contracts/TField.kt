/*
 * Holds one contract-template field's page placement, size, font styling and value rules, built
 * from a JSON record by the companion factory. The font flags pick the Android typeface used to
 * draw the field. Raw values go through display to be formatted by field type before being shown.
 */
package company.thetool.everything.features.contracts

import android.graphics.Typeface
import company.thetool.everything.features.automation.J
import java.text.NumberFormat
import java.util.Locale

/**
 * A single field placed on a contract template page.
 */
data class TField(
    val id: String,
    val label: String,
    val type: String,
    val page: Int,
    val x: Double, val y: Double,
    val width: Double, val height: Double,
    val required: Boolean,
    val placeholder: String?,
    val options: List<String>,
    val defaultValue: String?,
    val order: Int,
    val expandable: Boolean,
    val fontFamily: String,
    val fontSize: Double,
    val bold: Boolean,
    val align: String,
    val color: String,
    val mapping: String?
) {
    /**
     * Only these three family names count as serif, and the match is case-sensitive, so the
     * default "Helvetica" and any unknown name end up sans-serif unless they are "Courier".
     */
    val serif: Boolean get() = fontFamily in setOf("TimesRoman", "Garamond", "Merriweather")
    val mono: Boolean get() = fontFamily == "Courier"

    /**
     * Serif is checked before mono, and bold maps to the BOLD style, so a bold "Courier" field
     * gets a bold MONOSPACE typeface.
     */
    fun typeface(): Typeface = Typeface.create(
        when { serif -> Typeface.SERIF; mono -> Typeface.MONOSPACE; else -> Typeface.SANS_SERIF },
        if (bold) Typeface.BOLD else Typeface.NORMAL
    )

    // Formats a raw value for display according to the field type; unparsable values are returned unchanged.
    fun display(value: String): String {
        val v = value
        // Numbers use US grouping with up to six decimals, so "1234.5" becomes "1,234.5". Dates
        // use only the first ten characters, which drops any time suffix. Currency keeps only
        // digits, dots and minus signs, so "$1,200" becomes 1200.0 before formatting.
        return when (type) {
            "number" -> v.toDoubleOrNull()?.let { NumberFormat.getNumberInstance(Locale.US).apply { maximumFractionDigits = 6 }.format(it) } ?: v
            "date" -> runCatching { java.time.LocalDate.parse(v.take(10)).format(java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK)) }.getOrDefault(v)
            "currency" -> v.replace(Regex("[^0-9.-]"), "").toDoubleOrNull()?.let { SignatureArt.formatNumber(it.toString(), "currency") } ?: v
            else -> v
        }
    }

    /**
     * A missing "required" value counts as true. A fractional page number is cut by toInt, so 2.9
     * becomes page 2.
     */
    companion object {
        // Builds a field from its JSON record, filling in defaults for missing values.
        fun of(r: J) = TField(
            id = r["id"].text ?: "",
            label = r["label"].text ?: "Field",
            type = r["type"].text ?: "text",
            page = r["page_number"].double?.toInt() ?: 1,
            x = r["x_position"].num, y = r["y_position"].num,
            width = r["width"].double ?: 200.0, height = r["height"].double ?: 30.0,
            required = if (r["required"].isNull) true else r["required"].bool,
            placeholder = r["placeholder"].text,
            options = r["options"].array.mapNotNull { it.text },
            defaultValue = r["default_value"].string,
            order = r["field_order"].int, expandable = r["expandable"].bool,
            fontFamily = r["font_family"].text ?: "Helvetica",
            fontSize = r["font_size"].double ?: 10.0, bold = r["font_bold"].bool,
            align = r["text_align"].text ?: "left", color = r["text_color"].text ?: "#000000",
            mapping = r["record_mapping"].text
        )
    }
}
