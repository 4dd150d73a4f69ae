package company.thetool.everything.linkedin

import org.json.JSONObject

/** Orders logo artifacts by `width`; entries without an integer width sort as 9999. */
class LinkedInJobsLogoComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A width stored as a Long or Double also falls back to 9999.
        val aw = (a as JSONObject).opt("width") as? Int ?: 9999
        val bw = (b as JSONObject).opt("width") as? Int ?: 9999
        return aw.compareTo(bw)
    }
}
