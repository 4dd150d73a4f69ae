/*
 * Builds a LinkedIn share-creation request, sends it through the phone session and turns the JSON
 * reply into either an error message or the created share's urns and URL. In create the steps run
 * in a fixed order: connection check, write, transport status, then error before parse. That order
 * matters because parse never fails and simply returns nulls when the share is absent. A separate
 * reader pulls the new tweet's ids from an X create-tweet reply.
 */
package company.thetool.everything.features.social

import company.thetool.everything.jsonOf
import company.thetool.everything.data.bool
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

/**
 * Creates LinkedIn posts through the `createContentcreationDashShares` GraphQL
 * mutation on the connected LinkedIn phone session, and reads the created
 * share back from the response.
 */
object SocialShare {

    /**
     * Any of the three values may be null when the reply lacks the matching field.
     */
    data class Created(val shareUrn: String?, val activityUrn: String?, val shareUrl: String?) {
        /** The activity urn when known, otherwise the share urn. */
        val postUrn: String? get() = activityUrn ?: shareUrn
    }

    /** Query hash of the `voyagerContentcreationDashShares` mutation. */
    const val HASH = "279996efa5064c01775d5aff003d9377"

    fun request(text: String): LinkedInVoyager.Request {
        // Publishes the post immediately, visible to anyone, with anyone allowed to comment; the
        // text goes in unformatted because the attribute list is empty.
        val post = mapOf(
            "allowedCommentersScope" to "ALL",
            "intendedShareLifeCycleState" to "PUBLISHED",
            "origin" to "FEED",
            "visibilityDataUnion" to mapOf("visibilityType" to "ANYONE"),
            "commentary" to mapOf("text" to text, "attributesV2" to emptyList<Any>())
        )
        // The query id appears both in the URL and in the body, and the two must stay identical.
        val url = "https://www.linkedin.com/voyager/api/graphql?action=execute" +
            "&queryId=voyagerContentcreationDashShares.$HASH"
        return LinkedInVoyager.Request(
            url = url,
            method = "POST",
            body = jsonOf(
                "variables" to mapOf("post" to post),
                "queryId" to "voyagerContentcreationDashShares.$HASH",
                "includeWebMetadata" to true
            ).toString(),
            headers = mapOf(
                "x-li-pem-metadata" to "Voyager - Sharing - CreateShare=sharing-create-content"
            ),
            contentType = "application/json; charset=UTF-8"
        )
    }

    fun parse(root: Any?): Created {
        // The created share sits under data.data or directly under data.
        val outer = (root as? JSONObject)?.optJSONObject("data")
        // The doubly nested path is tried first, and the single nesting is the fallback.
        val data = outer?.optJSONObject("data")?.optJSONObject("createContentcreationDashShares")
            ?: outer?.optJSONObject("createContentcreationDashShares")
        // Prefers resourceKey, then "*entity", then an empty string, so firstMatch always receives
        // a non-null input.
        val entity = data?.optString("resourceKey")?.takeIf { it.isNotEmpty() }
            ?: data?.optString("*entity")?.takeIf { it.isNotEmpty() }.orEmpty()
        // Stays null when no share urn pattern appears in the key.
        val shareUrn = LinkedInVoyager.firstMatch(entity, "(urn:li:share:\\d+)")
        var activityUrn: String? = null
        var shareUrl: String? = null
        // Every included entity is scanned and later matches overwrite earlier ones, so the last
        // entity carrying a value wins for each field independently.
        LinkedInVoyager.included(root).forEach { e ->
            e.optJSONObject("status")?.optJSONObject("lifecycleState")
                ?.optString("*PublishedState")?.takeIf { it.isNotEmpty() }?.let { s ->
                    LinkedInVoyager.firstMatch(s, "(urn:li:activity:\\d+)")?.let { activityUrn = it }
                }
            e.optJSONObject("socialContent")?.optString("shareUrl")?.takeIf { it.isNotEmpty() }?.let { shareUrl = it }
        }
        return Created(shareUrn, activityUrn, shareUrl)
    }

    /** Reads the tweet id, author id and screen name from an X create-tweet response. */
    fun createdTweet(r: JsonElement): Triple<String, String?, String?>? {
        // A missing or false ok flag returns null, not only an explicit false.
        if (r.bool("ok") != true) return null
        val result = r.obj("data")?.obj("data")?.obj("create_tweet")?.obj("tweet_results")
            ?.obj("result") ?: return null
        // Without the tweet's rest_id the whole result is null, while a missing author only nulls
        // the second and third values.
        val id = result.str("rest_id") ?: return null
        val user = result.obj("core")?.obj("user_results")?.obj("result")
        // core.screen_name is preferred and legacy.screen_name is the fallback.
        val handle = user?.obj("core")?.str("screen_name") ?: user?.obj("legacy")?.str("screen_name")
        return Triple(id, user?.str("rest_id"), handle)
    }

    /**
     * The server's failure message when the response carries no created share
     * but lists errors, otherwise null.
     */
    fun error(root: Any?): String? {
        val outer = (root as? JSONObject)?.optJSONObject("data")
        val data = outer?.optJSONObject("data")?.opt("createContentcreationDashShares")
            ?: outer?.opt("createContentcreationDashShares")
        // opt returns JSONObject.NULL for an explicit JSON null, so that case counts as no share
        // and the errors are checked.
        if (data != null && data != JSONObject.NULL) return null
        val errors = outer?.optJSONArray("errors") ?: return null
        if (errors.length() == 0) return null
        // Only the first error is reported, and an empty or missing message becomes "share
        // failed", giving "LinkedIn: share failed".
        val message = errors.optJSONObject(0)?.optString("message").orEmpty().ifEmpty { "share failed" }
        return "LinkedIn: $message"
    }

    /** Posts [text] through the connected LinkedIn phone session. */
    suspend fun create(text: String): Result<Created> {
        if (!LinkedInPhone.isConnected()) {
            return Result.failure(IllegalStateException("Connect LinkedIn on this phone first"))
        }
        val res = LinkedInPhone.write(request(text))
        if (!res.ok) {
            return Result.failure(IllegalStateException(res.error ?: "LinkedIn rejected the post"))
        }
        // Runs before parse because parse cannot signal failure.
        error(res.json)?.let { return Result.failure(IllegalStateException(it)) }
        return Result.success(parse(res.json))
    }
}
