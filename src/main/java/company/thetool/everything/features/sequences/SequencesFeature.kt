/*
 * Turns an href whose first part is "sequences" into a screen chosen by how many parts it has, and
 * returns null for any other href so other features can claim it.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

/** Routes `sequences` hrefs to the list, detail and builder screens. */
object SequencesFeature : Feature() {
    override val id = "sequences"

    override fun screen(href: Href): Screen? {
        val p = href.parts
        if (p.firstOrNull() != "sequences") return null
        return when {
            p.size == 1 -> Screen { SequencesListScreen() }
            p.size == 2 -> Screen { SequenceDetailScreen(p[1]) }
            // Three parts open the builder only when the third is "edit":
            // ["sequences","42","edit"] edits 42, while ["sequences","42","view"] yields null.
            p.size == 3 && p[2] == "edit" -> Screen { SequenceBuilderScreen(p[1]) }
            else -> null
        }
    }
}
