/*
 * Builds a SeqTag from j and returns null when no id text is present; a missing name becomes empty
 * and a missing color stays null.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.J

/** A sequence tag. */
data class SeqTag(val id: String, val name: String, val color: String? = null) {
    companion object {
        fun of(j: J): SeqTag? {
            val id = j.get("id").text ?: return null
            return SeqTag(id, j.get("name").text ?: "", j.get("color").text)
        }
    }
}
