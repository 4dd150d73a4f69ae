/*
 * Reads Voyager JSON envelopes to find the target member's Profile node and pull display fields
 * from it. pickProfile uses the URN passed to it, or the one primaryProfileUrn reports from the
 * data block, and matches it against the included nodes, falling back to vanity matching. location
 * and picture then read from the chosen node. The object keeps no state between calls.
 */
package company.thetool.everything.linkedin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Extract the target member from a Voyager profile envelope.
 * Returns [JSONObject] as open dict.
 */
object LinkedInProfileParse {
    const val FEED_REFERER = "https://www.linkedin.com/feed/"

    /** Read the profile URN the identity/profile query reports as the target. */
    fun primaryProfileUrn(json: Any?): String? {
        val outer = (json as? JSONObject)?.optJSONObject("data")
        // Prefers the nested data.data block and falls back to the top-level data block, so both
        // {"data":{"data":{…}}} and {"data":{…}} are handled.
        val dataNode = outer?.optJSONObject("data") ?: (json as? JSONObject)?.optJSONObject("data") ?: return null
        val keys = dataNode.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = dataNode.opt(key) as? JSONObject ?: continue
            val low = key.lowercase()
            // Only keys containing "identity" or "profile" (any case) are considered, and the
            // first one that yields a URN wins, in the key order JSONObject iterates.
            if ("identity" !in low && "profile" !in low) continue
            var ref = LinkedInJs.get(value, "*elements") ?: LinkedInJs.get(value, "elements") ?: LinkedInJs.get(value, "*element")
            // An array is reduced to its first element, and a non-array value that
            // LinkedInJs.truthy rejects is dropped.
            if (ref is JSONArray) ref = ref.opt(0)
            else if (ref != null && !LinkedInJs.truthy(ref)) ref = null
            if (ref is String && ref.startsWith("urn:li:")) return ref
            val urn = (ref as? JSONObject)?.optString("entityUrn")
            if (!urn.isNullOrEmpty()) return urn
        }
        return null
    }

    /**
     * Pick the Profile node for [targetUrn] (given, or reported by the envelope), else
     * by exact vanity, else any named Profile with a public identifier (skipped for
     * opaque ACo/ACw markers).
     */
    fun pickProfile(json: Any?, targetUrn: String?, vanity: String?): JSONObject? {
        val included = LinkedInVoyager.included(json)
        val urn = targetUrn ?: primaryProfileUrn(json)
        if (urn != null) {
            // A matching node without a truthy firstName is skipped, so an unnamed stub sharing
            // the URN never wins.
            included.firstOrNull { isProfile(it) && it.optString("entityUrn") == urn && LinkedInJs.truthy(it.opt("firstName")) }?.let { return it }
        }
        if (vanity != null) {
            included.firstOrNull { isProfile(it) && LinkedInJs.truthy(it.opt("firstName")) && LinkedInVoyager.vanitiesEqual(it.optString("publicIdentifier"), vanity) }?.let { return it }
        }
        // The any-profile fallback runs only for a readable vanity; a vanity such as "ACoAAB"
        // returns null instead of an unrelated member.
        if (vanity == null || vanity.startsWith("ACo", ignoreCase = true) || vanity.startsWith("ACw", ignoreCase = true)) return null
        return included.firstOrNull { isProfile(it) && LinkedInJs.truthy(it.opt("firstName")) && LinkedInJs.truthy(it.opt("publicIdentifier")) }
    }

    private fun isProfile(obj: JSONObject): Boolean = "identity.profile.Profile" in obj.optString("\$type")

    fun location(profile: JSONObject): String? {
        LinkedInJs.nonEmptyString(profile.opt("geoLocationName"))?.let { return it }
        LinkedInJs.nonEmptyString(profile.opt("locationName"))?.let { return it }
        // Joins the part values in order, so "Berlin" and "Germany" become "Berlin, Germany"; with
        // no parts the result is null.
        val parts = LinkedInJs.objects(profile.optJSONObject("location")?.optJSONObject("basicLocation")?.opt("parts"))
            .mapNotNull { LinkedInJs.nonEmptyString(it.opt("value")) }
            .joinToString(", ")
        return parts.ifEmpty { null }
    }

    fun picture(profile: JSONObject): String? {
        val pic = profile.optJSONObject("profilePicture") ?: return null
        val image = pic.opt("image")
        pictureExtract(image)?.let { return it }
        val resolved = (pic.optJSONObject("displayImageReferenceResolutionResult"))?.opt("vectorImage")
        pictureExtract(resolved)?.let { return it }
        pictureExtract(pic.opt("vectorImage"))?.let { return it }
        // Reached only when none of the three vector-image sources produced a URL.
        return pic.opt("url") as? String
    }

    private fun pictureExtract(vector: Any?): String? {
        val vec = vector as? JSONObject ?: return null
        val root = LinkedInJs.nonEmptyString(vec.opt("rootUrl")) ?: return null
        val artifacts = LinkedInJs.list(vec.opt("artifacts"))
        if (artifacts.isEmpty()) return null
        val widest = LinkedInJs.widest(artifacts) ?: return null
        val suffix = LinkedInJs.nonEmptyString(widest.opt("fileIdentifyingUrlPathSegment")) ?: return null
        // Plain concatenation with no separator added between rootUrl and the path segment of the
        // artifact chosen by LinkedInJs.widest.
        return root + suffix
    }
}
