/*
 * Runs two backfills over the syncing user's linkedin_conversations rows in the workspace, each
 * returning a result object of counters. Each one reads the matching rows first, then makes one
 * LinkedIn call per row, pausing after each. messages first needs the mailbox URN from the
 * self-profile call, and stamps every processed row as backfilled. senders pages through
 * participant URNs, removes duplicates, fetches each profile, and posts the profiles to the app
 * API in batches of up to 15, with a final flush for the rest.
 */
package company.thetool.everything.linkedin

import company.thetool.everything.auth.Auth
import company.thetool.everything.data.Db
import company.thetool.everything.jsonOf
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/**
 * Two bulk backfills over the threads this user has synced.
 *
 * • [messages] — synced threads whose messages were never backfilled → fetch
 *   each thread's messages and mark the row as backfilled.
 * • [senders] — unlinked 1:1 threads with no picture → resolve each participant
 *   via the profile endpoint and send the profiles to the server in batches.
 */
object LinkedInBackfill {

    /**
     * Returns null if the self-profile call fails, and messages then stops before querying any
     * rows.
     */
    suspend fun mailboxUrn(): String? {
        val me = LinkedInPhone.call(LinkedInVoyager.me())
        return if (me.ok) LinkedInInboxSync.mailboxUrn(me.json) else null
    }

    /**
     * Counters are updated in place as the loops run; more tells the caller that rows remain
     * beyond max.
     */
    data class MessagesResult(var scanned: Int = 0, var filled: Int = 0, var empty: Int = 0, var failed: Int = 0, var messages: Int = 0, var more: Boolean = false)
    data class SendersResult(var scanned: Int = 0, var enriched: Int = 0, var failed: Int = 0, var conversationsUpdated: Int = 0)

    /** Reconstruct message history for synced threads that were never backfilled. */
    suspend fun messages(workspaceId: String, max: Int = 400, progress: (done: Int, total: Int) -> Unit): MessagesResult {
        val result = MessagesResult()
        val userId = Auth.userId ?: return result
        val mailboxUrn = mailboxUrn() ?: return result

        /**
         * A query failure becomes an empty list, so the result stays all zeros.
         */
        val rows = runCatching {
            Db.from("linkedin_conversations")
                .select("id, linkedin_conversation_id, participant_linkedin_urn")
                .eq("workspace_id", workspaceId).eq("synced_by", userId)
                .isNull("messages_backfilled_at")
                .not("linkedin_conversation_id", "is", null)
                .order("last_message_at", false, false).limit(max + 1).execute().array
        }.getOrElse { emptyList() }
        /**
         * Fetching max + 1 rows detects leftovers without a count query: with max 400 and 401 rows
         * returned, more is true and 400 are processed.
         */
        result.more = rows.size > max
        val batch = rows.take(max)

        for ((i, row) in batch.withIndex()) {
            progress(i, batch.size)
            val o = row.obj ?: continue
            val convId = o["linkedin_conversation_id"]?.str ?: continue
            val rowId = o["id"]?.str ?: continue
            val count = LinkedInInboxSync.syncThreadMessages(
                listOf(jsonOf("conversationUrn" to convId, "since" to 0)), mailboxUrn)
            // A count of zero or less is counted as empty.
            if (count > 0) { result.filled++; result.messages += count } else result.empty++
            runCatching {
                // The row is stamped even when no messages came back, so empty threads are not
                // picked again; update errors are ignored.
                Db.from("linkedin_conversations")
                    .update(mapOf("messages_backfilled_at" to Instant.now().toString()))
                    .eq("id", rowId).execute()
            }
            LinkedInAppApi.sleep(1_200)
        }
        result.scanned = batch.size
        /**
         * The final call reports the full batch as done.
         */
        progress(batch.size, batch.size)
        return result
    }

    /** Resolve the participants of unlinked, pictureless 1:1 threads and submit their profiles. */
    @Suppress("NestedBlockDepth", "LongMethod")
    suspend fun senders(workspaceId: String, progress: (done: Int, total: Int) -> Unit): SendersResult {
        val result = SendersResult()
        val userId = Auth.userId ?: return result

        val urns = mutableListOf<String>()
        var offset = 0
        // Rows are read in pages of 1000 through the inclusive range offset..offset+999. A short
        // page ends the loop, so a query error, which yields an empty list, also stops paging.
        while (true) {
            val page = runCatching {
                Db.from("linkedin_conversations")
                    .select("participant_linkedin_urn")
                    .eq("workspace_id", workspaceId).eq("synced_by", userId)
                    .isNull("contact_id").eq("is_group", false)
                    .not("participant_linkedin_urn", "is", null)
                    .isNull("participant_picture_url")
                    .order("last_message_at", false, false)
                    .range(offset, offset + 999).execute().array
            }.getOrElse { emptyList() }
            for (el in page) el.obj?.get("participant_linkedin_urn")?.str?.let(urns::add)
            if (page.size < 1000) break
            offset += 1000
        }
        // One participant can appear in several threads. distinct keeps the first-seen order, so
        // each profile is fetched once.
        val unique = urns.distinct()

        val batch = mutableListOf<JSONObject>()
        // The batch is copied and cleared before the POST. A missing or non-numeric
        // conversationsUpdated adds 0.
        suspend fun flush() {
            if (batch.isEmpty()) return
            val payload = JSONArray(batch.toList()); batch.clear()
            val resp = LinkedInAppApi.call("POST", "/api/linkedin/messaging/enrich-participants",
                jsonOf("workspaceId" to workspaceId, "participants" to payload))
            result.conversationsUpdated += (resp.obj?.opt("conversationsUpdated") as? Number)?.toInt() ?: 0
        }

        for ((i, urn) in unique.withIndex()) {
            progress(i, unique.size)
            result.scanned++
            val memberId = LinkedInVoyager.firstMatch(urn, "fsd_profile:([A-Za-z0-9_-]+)")
            // A URN without an fsd_profile id counts as failed without any network call.
            if (memberId == null) { result.failed++; continue }
            val profileUrn = "urn:li:fsd_profile:$memberId"
            val resp = LinkedInPhone.call(LinkedInVoyager.profileByUrn(profileUrn, "https://www.linkedin.com/feed/"))
            val profile = if (resp.ok) LinkedInProfileParse.pickProfile(resp.json, profileUrn, null) else null
            // Failures still sleep so that the request pacing matches the success path.
            if (profile == null) { result.failed++; LinkedInAppApi.sleep(900); continue }
            val first = profile.optString("firstName")
            val last = profile.optString("lastName")
            // With first "Ana" and last "", the name is "Ana"; with both empty, it is "".
            val name = "$first $last".trim()
            val picture = LinkedInProfileParse.picture(profile)
            val publicId = LinkedInJs.nonEmptyString(profile.opt("publicIdentifier"))
            // A profile with neither a name nor a picture gives nothing to submit.
            if (name.isEmpty() && picture == null) { result.failed++; LinkedInAppApi.sleep(900); continue }
            result.enriched++
            batch.add(jsonOf(
                "urn" to urn, "name" to name.ifEmpty { null },
                "firstName" to first.ifEmpty { null }, "lastName" to last.ifEmpty { null },
                "headline" to LinkedInJs.nonEmptyString(profile.opt("headline")),
                "profilePictureUrl" to picture, "publicIdentifier" to publicId,
                "linkedinUrl" to publicId?.let { "https://www.linkedin.com/in/$it" },
            ))
            if (batch.size >= 15) flush()
            LinkedInAppApi.sleep(900)
        }
        // Sends any remaining profiles, fewer than 15; it does nothing if the batch is empty.
        flush()
        progress(unique.size, unique.size)
        return result
    }
}
