/*
 * Picks unresolved comments with an URN or vanity name, sends both identifier lists in one backend
 * request, then merges any matched contact ids into the known map in a single assignment.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState
import company.thetool.everything.api.Api
import company.thetool.everything.data.obj
import company.thetool.everything.data.str

// Asks the backend which commenters are already saved contacts and records their contact ids by comment key.
internal suspend fun lookUpKnown(comments: MutableState<List<SocialComment>>, known: MutableState<Map<String, String>>) {
    // Comments already in known are skipped, so repeated calls only query commenters not yet
    // matched.
    val list = comments.value.filter { comment -> !known.value.containsKey(comment.key) && (comment.profileUrn != null || comment.vanity != null) }
    if (list.isEmpty()) return

    // A thrown failure becomes null and returns early, leaving known unchanged.
    val element = runCatching {
    Api.postJson("/api/contacts/known-linkedin", mapOf(
    "urns" to list.mapNotNull { it.profileUrn }.distinct(),
    "linkedinUrls" to list.mapNotNull { c -> c.vanity?.let { "https://www.linkedin.com/in/${it.lowercase()}" } }.distinct()
    ))
}.getOrNull() ?: return

val map = obj(element, "contactsByUrn")
val byUrl = obj(element, "contactsByLinkedinUrl")

val next = known.value.toMutableMap()
for (item in list) {
    // The URN match wins over the URL match. The vanity is lowercased exactly as in the request,
    // for example "AbC" becomes ".../in/abc", so the key lookup lines up.
    val hit = (item.profileUrn?.let { obj(map, it) }) ?: (item.vanity?.let { obj(byUrl, "https://www.linkedin.com/in/${it.lowercase()}") })
    val id = str(hit, "id")
    if (id != null) next[item.key] = id
}
// Builds a fresh map and assigns it once, so the state value is replaced in one step.
known.value = next
}
