/*
 * Maps a template field type string to its display icon; any unmatched string falls back to the
 * list icon.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.ui.kit.Icon

object TemplateFieldTypes {
    fun icon(type: String): Icon = when (type) {
        "number" -> Icon.tag
        "currency" -> Icon.navFinance
        "date" -> Icon.calendar
        "dropdown" -> Icon.chevronDown
        "checkbox" -> Icon.check
        else -> Icon.list
    }
}
