/*
 * Finds @[name](type:id) mention tokens in text, and either replaces each one with its bare name
 * or lists them all as Mention values.
 */
package company.thetool.everything.features.deals

object DealMentions {
    /**
     * Group 1 is the name (which cannot contain ']'), group 2 is the type, and group 3 is an id
     * made of hex digits and dashes.
     */
    private val pattern = Regex("""@\[([^\]]+)]\((contact|company|deal|user|document):([0-9a-fA-F-]+)\)""")

    data class Mention(val type: String, val id: String, val name: String) {
        val token: String get() = "@[$name]($type:$id)"
    }

    fun plain(body: String): String = body.replace(pattern) { it.groupValues[1] }

    fun mentions(body: String): List<Mention> = pattern.findAll(body).map { m ->
        Mention(type = m.groupValues[2], id = m.groupValues[3], name = m.groupValues[1])
    }.toList()
}
