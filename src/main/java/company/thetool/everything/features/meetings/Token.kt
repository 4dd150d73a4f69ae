/*
 * Models note content as plain word or entity chip tokens, each with its own space flag.
 */
package company.thetool.everything.features.meetings

private sealed interface Token {
    data class Word(val text: String, val space: Boolean) : Token
    data class Chip(val entity: MtgNoteEntity, val label: String, val space: Boolean) : Token
}
