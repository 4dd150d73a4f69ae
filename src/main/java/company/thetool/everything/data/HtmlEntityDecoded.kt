@file:JvmName("DatesKt")

package company.thetool.everything.data

import kotlin.text.Regex

/**
 * Maps both null and "" to null.
 */
fun String?.nilIfEmpty(): String? = this?.takeIf { it.isNotEmpty() }

/** Minimal HTML-entity restore for preview snippets: named + numeric
 *  entities, but tags are NOT stripped. */
/** The function form of [String.htmlEntityDecoded]. */
@JvmName("htmlEntityDecodedOf")
fun htmlEntityDecoded(s: String): String = s.htmlEntityDecoded()

fun String.htmlEntityDecoded(): String {
    if (!contains('&')) return this
    val named = mapOf(
        "&#39;" to "'", "&quot;" to "\"",
        "&lt;" to "<", "&gt;" to ">", "&nbsp;" to " ", "&amp;" to "&")
    // One pass, so what an entity decodes to is never decoded again. Only decimal numeric
    // entities are decoded, e.g. "&#65;" becomes "A"; hex forms stay as written.
    return Regex("&#(\\d+);|&\\w+;").replace(this) { m ->
        named[m.value] ?: m.groupValues[1].toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }
            ?.let { String(Character.toChars(it)) } ?: m.value
    }
}
