package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.JsonValue

/**
 * The item picked for insertion: a component, a template, a snippet,
 * or a variable.
 */
sealed interface InsertChoice {
    data class Component(val row: JsonValue) : InsertChoice
    data class Template(val row: JsonValue) : InsertChoice
    data class Snippet(val row: JsonValue) : InsertChoice
    /**
     * Variable holds only its token text; the other three carry their whole JsonValue row.
     */
    data class Variable(val token: String) : InsertChoice
}
