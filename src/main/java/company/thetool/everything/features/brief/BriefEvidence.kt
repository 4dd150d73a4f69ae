/*
 * Builds one evidence line from JSON. It returns null instead of a partial object when channel or
 * label is missing, and keeps the timestamp as an unparsed string.
 */
package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

/** One line of evidence: channel + label + optional timestamp. */
data class BriefEvidence(val channel: String, val label: String, val `when`: String?) {
  companion object {
    fun parse(j: JsonElement): BriefEvidence? {
      val channel = j.s("channel") ?: return null
      val label = j.s("label") ?: return null
      return BriefEvidence(channel, label, j.s("when"))
    }
  }
}
