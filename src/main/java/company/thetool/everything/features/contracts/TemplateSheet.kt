package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.JsonValue

/**
 * A template sheet entry: either a [Snippet] or a [Component], each wrapping its (possibly absent) row.
 */
sealed interface TemplateSheet {

    /**
     * Data class, so snippets with equal rows, or both null, compare equal.
     */
    data class Snippet(val row: JsonValue?) : TemplateSheet

    data class Component(val row: JsonValue?) : TemplateSheet
}
