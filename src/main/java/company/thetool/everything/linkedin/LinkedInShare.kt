/*
 * Sends video and voice-note messages and publishes feed posts through LinkedIn Voyager endpoints,
 * with every Voyager call going through the LinkedInIO passed in. Media follows one path in both
 * flows: fetchMedia downloads it with its own OkHttp client, a registration POST to REGISTER_URL
 * returns an upload URL and an asset id, the bytes are PUT to that URL, and the asset is then
 * polled for a playable URL. sendMediaMessage wraps the uploaded asset in render content for
 * mediaMessage. createShare uploads each media URL through uploadShareMedia before it builds the
 * GraphQL create-share request, and repost calls createShare with a root broadcast URN. The upload
 * helpers throw Failure, while createShare turns most problems into JSON results with ok set to
 * false.
 */
package company.thetool.everything.linkedin

import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Voyager media messages and feed posts over [LinkedInIO] and [LinkedInVoyager].
 */
object LinkedInShare {

    /** GraphQL query hash for voyagerContentcreationDashShares. */
    const val SHARE_HASH = "279996efa5064c01775d5aff003d9377"
    /**
     * Registration endpoint shared by the audio protobuf registration, the JSON messaging
     * registration and the share-media registration.
     */
    val REGISTER_URL =
        "https://www.linkedin.com/voyager/api/voyagerVideoDashMediaUploadMetadata?action=upload"

    /**
     * Used only by fetchMedia for the plain media download, separately from io; it is built on
     * first use and then shared by every call.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /** Pre-captured protobuf body that registers a voice-note upload. */
    val AUDIO_REGISTRATION: ByteArray = intArrayOf(
        0, 5, 3, 191, 128, 1, 5, 202, 174, 1, 3, 157, 5, 20, 40, 57, 50, 52, 51, 56, 69, 52, 54, 45, 52, 56,
        69, 69, 45, 52, 51, 50, 68, 45, 65, 67, 55, 52, 45, 55, 57, 54, 68, 65, 69, 51, 53, 48, 65, 50, 56, 46,
        109, 52, 97, 20, 15, 104, 97, 115, 79, 118, 101, 114, 108, 97, 121, 73, 109, 97, 103, 101, 9, 3, 130,
        31, 3, 143, 31, 20, 33, 100, 105, 115, 97, 98, 108, 101, 83, 121, 110, 99, 104, 114, 111, 110, 111, 117,
        115, 85, 112, 108, 111, 97, 100, 77, 101, 99, 104, 97, 110, 105, 115, 109, 8,
    ).map { it.toByte() }.toByteArray()

    /** App download path for a sequence/scheduled media URL, or null for other URLs. */
    fun appDownloadPath(mediaUrl: String): String? {
        // The sequence-media pattern is tried before the scheduled-media one, and each capture
        // stops before any query string. For example,
        // ".../everything-videos/sequence-media/a%20b.mp4?sig=x" gives "sequence-media/a%20b.mp4".
        // A URL with neither prefix returns null.
        val key = LinkedInVoyager.firstMatch(mediaUrl, "(?:boring|everything)-videos/(sequence-media/[^?]+)")
            ?: LinkedInVoyager.firstMatch(mediaUrl, "(?:boring|everything)-videos/(scheduled-media/[^?]+)")
            ?: return null
        // The key is decoded before it is encoded again, so an already-escaped key is not escaped
        // twice. If decoding throws, for example on a malformed % escape, the raw key is kept.
        val decoded = runCatching { URLDecoder.decode(key, "UTF-8") }.getOrDefault(key)
        // The result is a relative app path, not an absolute URL.
        return "/api/media/download?key=" + LinkedInVoyager.encodeURIComponent(decoded)
    }

    /** Sends a video or a voice note as a LinkedIn message. */
    suspend fun sendMediaMessage(
        video: Boolean,
        profileUrn: String,
        mediaUrl: String?,
        message: String?,
        io: LinkedInIO,
    ) {
        // Fails before any network call when the URL is null or empty, with the message chosen by
        // the video flag.
        if (mediaUrl.isNullOrEmpty()) {
            throw Failure(if (video) "No video attached to this step" else "No audio attached to this step")
        }

        // The mailbox URN is resolved first, so a failed or unusable profile response stops the
        // send before any media is downloaded.
        val me = io.send(LinkedInVoyager.me())
        val mailboxUrn = (if (me.ok) LinkedInVoyager.mailboxUrn(me.json) else null)
            ?: throw Failure("Could not resolve mailbox URN")

        // A download error propagates out of this method as the Failure thrown by fetchMedia.
        val media = fetchMedia(mediaUrl)
        val mime = media.mimeType
        // The extension comes from substring checks on the MIME type. For video, "video/quicktime"
        // gives video.mov and anything else gives video.mp4. For audio, "audio/mpeg" gives
        // voice-note.mp3, "audio/webm" gives .webm, and anything else gives .m4a.
        val filename = if (video) {
            "video." + if (mime.contains("quicktime")) "mov" else "mp4"
        } else {
            "voice-note." + when {
                mime.contains("mpeg") -> "mp3"
                mime.contains("webm") -> "webm"
                else -> "m4a"
            }
        }
        // Here kind is only "video" or "audio". The audio path registers with the prebuilt
        // protobuf body, so the filename and size are not sent for it.
        val uploaded = uploadMessagingMedia(if (video) "video" else "audio", media, filename, io)

        // Video render content fixes width, height and bitRate at 0 and leaves the thumbnail
        // empty. It reuses the asset URN as trackingId and takes the size and MIME type from the
        // upload.
        val renderContent = if (video) {
            LinkedInJs.obj(
                "video" to LinkedInJs.obj(
                    "media" to uploaded.assetUrn,
                    "thumbnail" to LinkedInJs.obj("artifacts" to JSONArray(), "rootUrl" to ""),
                    "trackingId" to uploaded.assetUrn,
                    "width" to 0, "height" to 0,
                    "progressiveStreams" to JSONArray().put(
                        LinkedInJs.obj(
                            "bitRate" to 0, "height" to 0,
                            "mediaType" to uploaded.mimeType,
                            "size" to uploaded.byteSize,
                            "width" to 0,
                            "streamingLocations" to JSONArray().put(
                                LinkedInJs.obj("url" to uploaded.playbackUrl)
                            ),
                        )
                    ),
                )
            )
        } else {
            // Audio duration is always sent as 0.
            LinkedInJs.obj(
                "audio" to LinkedInJs.obj(
                    "assetUrn" to uploaded.assetUrn,
                    "duration" to 0,
                    "url" to uploaded.playbackUrl,
                )
            )
        }
        // The caller's text goes in as the message body, with null sent as an empty string.
        val request = mediaMessage(message, mailboxUrn, profileUrn, renderContent)
        val send = io.send(request)
        // The IO layer's error text is preferred, and the HTTP status is used only when that text
        // is null.
        if (!send.ok) throw Failure(send.error ?: "HTTP ${send.status}")
    }

    /**
     * The blocking OkHttp call runs on the IO dispatcher, and the whole body is read into memory.
     */
    suspend fun fetchMedia(url: String): Media = withContext(Dispatchers.IO) {
        try {
            // Request.Builder.url throws IllegalArgumentException for an unparsable URL, and the
            // generic catch below turns that into a Failure.
            val req = Request.Builder().url(url).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // This is thrown inside the try, so the first catch rethrows it as it is
                    // instead of wrapping it again.
                    throw Failure("Could not download media: HTTP ${resp.code}")
                }
                val data = resp.body!!.source().readByteArray()
                // Only the first comma-separated Content-Type value is kept and trimmed, and
                // parameters such as "; charset=..." stay in place. For example, "video/mp4,
                // video/mp4" gives "video/mp4". A missing header gives application/octet-stream.
                Media(data, resp.header("Content-Type")?.substringBefore(",")?.trim()
                    ?: "application/octet-stream")
            }
        } catch (e: Failure) {
            // Rethrown unchanged so the message is not wrapped twice.
            throw e
        } catch (e: Exception) {
            // Any other exception, such as an I/O error or a bad URL, becomes a Failure that
            // carries the original message.
            throw Failure("Could not download media: ${e.message}")
        }
    }

    /**
     * Holds the full downloaded bytes and the MIME type read from the header.
     */
    class Media(val data: ByteArray, val mimeType: String)
    /**
     * assetUrn always carries the urn:li:digitalmediaAsset: prefix, and byteSize is the downloaded
     * byte count.
     */
    class Uploaded(
        val assetUrn: String,
        val playbackUrl: String,
        val byteSize: Int,
        val mimeType: String,
    )

    /** Mobile kind "video" → messaging upload type "MESSAGING_VIDEO_ATTACHMENT". */
    @Throws(Failure::class)
    suspend fun uploadMessagingMedia(
        kind: String,
        media: Media,
        filename: String,
        io: LinkedInIO,
    ): Uploaded {
        /**
         * Audio registers with a restli ACTION call and a protobuf body. Every other kind sends a
         * JSON body built from the media size, filename and MIME type.
         */
        val register = io.send(if (kind == "audio") {
            LinkedInVoyager.Request(
                url = REGISTER_URL, method = "POST",
                headers = mapOf(
                    "x-restli-method" to "ACTION",
                    "x-restli-symbol-table-name" to "voyager-20190",
                ),
                contentType = "application/x-protobuf2; symbol-table=voyager-20190",
                binaryBody = AUDIO_REGISTRATION,
            )
        } else {
            // "video" maps to MESSAGING_VIDEO_ATTACHMENT, "image" maps to
            // MESSAGING_PHOTO_ATTACHMENT, and any other kind maps to MESSAGING_FILE_ATTACHMENT.
            val uploadType = if (kind == "video") "MESSAGING_VIDEO_ATTACHMENT"
            else if (kind == "image") "MESSAGING_PHOTO_ATTACHMENT"
            else "MESSAGING_FILE_ATTACHMENT"
            LinkedInVoyager.Request(
                url = REGISTER_URL,
                method = "POST",
                body = LinkedInJs.obj(
                    "mediaUploadType" to uploadType,
                    "fileSize" to media.data.size,
                    "filename" to filename,
                    "mimeType" to media.mimeType,
                ).toString(),
                contentType = "application/json; charset=UTF-8",
            )
        })
        if (!register.ok) throw Failure("Media registration failed: HTTP ${register.status}")
        // The upload URL and asset id may sit under data.value, value or the root.
        val root = (register.json as? JSONObject) ?: JSONObject()
        /**
         * valueNode is data.value, and value is the top-level value object.
         */
        val valueNode = root.optJSONObject("data")?.optJSONObject("value")
        val value = root.optJSONObject("value")
        /**
         * Levels are searched in the order data.value, value, then the root, with singleUploadUrl
         * ahead of uploadUrl at each level and the plain "url" keys last. coalesce skips only null
         * and JSONObject.NULL, so an empty string found early still wins here and is then rejected
         * by the truthy check below.
         */
        val uploadUrl = coalesce(
            valueNode?.opt("singleUploadUrl"), valueNode?.opt("uploadUrl"),
            value?.opt("singleUploadUrl"), value?.opt("uploadUrl"),
            root.opt("singleUploadUrl"), root.opt("uploadUrl"),
            value?.opt("url"), root.opt("url"),
        )
        /**
         * urn and mediaArtifactUrn are read only under data.value. The other key names are tried
         * at all three levels.
         */
        val assetUrn = coalesce(
            valueNode?.opt("urn"), valueNode?.opt("mediaArtifactUrn"),
            valueNode?.opt("mediaArtifact"), valueNode?.opt("assetUrn"), valueNode?.opt("asset"),
            value?.opt("mediaArtifact"), value?.opt("assetUrn"), value?.opt("asset"),
            root.opt("mediaArtifact"), root.opt("assetUrn"), root.opt("asset"),
        )
        /**
         * Values that LinkedInJs.truthy rejects fail here even though coalesce kept them.
         */
        if (!LinkedInJs.truthy(uploadUrl) || !LinkedInJs.truthy(assetUrn)) {
            throw Failure("Media registration missing uploadUrl or assetUrn")
        }
        val assetUrnStr = LinkedInJs.jsString(assetUrn)
        /**
         * A bare id gets the prefix added, for example "abc" becomes
         * "urn:li:digitalmediaAsset:abc". An id that already has the prefix is kept as it is.
         */
        val prefixedAsset = if (assetUrnStr.startsWith("urn:li:digitalmediaAsset:")) assetUrnStr
        else "urn:li:digitalmediaAsset:$assetUrnStr"

        /**
         * The raw bytes go to the returned upload URL through io, with the media's own MIME type
         * as Content-Type.
         */
        val put = io.send(
            LinkedInVoyager.Request(
                url = LinkedInJs.jsString(uploadUrl),
                method = "PUT",
                headers = mapOf("Accept" to "*/*"),
                contentType = media.mimeType,
                binaryBody = media.data,
            )
        )
        /**
         * A failed PUT stops the method here, so no playback lookup is made.
         */
        if (!put.ok) throw Failure("Media PUT failed: HTTP ${put.status}")

        // Processed (non-dms-uploads) playback URL if LinkedIn hands one back
        // immediately; otherwise poll; last fallback is the unfetchable
        // blob: handle.
        val immediate = coalesce(
            valueNode?.opt("cdnUrl"), valueNode?.opt("url"),
            value?.opt("cdnUrl"), value?.opt("url"),
        )
        /**
         * The immediate URL is read only from data.value and value, never from the root. It is
         * used only if it is truthy and does not contain "dms-uploads". Otherwise polling runs,
         * and a null or empty poll result falls back to the blob: URL built from a fresh origin
         * token.
         */
        val playback = (if (LinkedInJs.truthy(immediate)
            && !LinkedInJs.jsString(immediate).contains("dms-uploads")
        ) {
            LinkedInJs.jsString(immediate)
        } else {
            pollPlaybackUrl(prefixedAsset, io)
        })?.takeIf { it.isNotEmpty() }
            ?: ("blob:https://www.linkedin.com/" + LinkedInVoyager.originToken())
        /**
         * The URN returned is the prefixed one, and the same value was used for polling.
         */
        return Uploaded(prefixedAsset, playback, media.data.size, media.mimeType)
    }

    /** Poll both playback-metadata endpoints until a playable URL appears. */
    suspend fun pollPlaybackUrl(mediaUrn: String, io: LinkedInIO): String? {
        // The prefixed asset URN is encoded once and placed in both endpoint URLs.
        val encoded = LinkedInVoyager.encodeURIComponent(mediaUrn)
        // Up to 6 rounds over both endpoints, 800 ms apart.
        repeat(6) {
            // Each round asks both endpoints in order. The worst case is 12 requests plus six 800
            // ms waits, and a wait also follows the last round.
            for (u in listOf(
                "https://www.linkedin.com/voyager/api/voyagerVideoDashMediaPlayMetadata?action=playback&mediaUrn=$encoded",
                "https://www.linkedin.com/voyager/api/voyagerDashMediaMetadata?mediaUrn=$encoded&q=urn",
            )) {
                val r = io.send(LinkedInVoyager.Request(url = u, headers = mapOf("Accept" to "*/*")))
                // data(r) accepts either JSON or non-empty text, but only the parsed JSON is
                // searched for a URL.
                if (r.ok && LinkedInJs.truthy(data(r))) {
                    // The first URL found returns from the whole method, ending both loops.
                    playbackUrl(r.json)?.let { return it }
                }
            }
            delay(800)
        }
        return null
    }

    /** First nested string that looks like a LinkedIn video or audio URL. */
    fun playbackUrl(json: Any?): String? {
        // The search is depth-first over object values, in the order keys() yields them, or over
        // array items. Object keys themselves are never examined. Any other input returns null.
        val items = when (json) {
            is JSONObject -> json.keys().asSequence().map { json.opt(it) }.toList()
            is JSONArray -> LinkedInJs.list(json)
            else -> return null
        }
        for (x in items) {
            if (x is String && (x.contains("messaging-audio-analyzed")
                    || x.contains("messaging-video")
                    || x.contains("/dms/prv/vid/")
                    || (x.contains("licdn.com")
                        && Regex("/(video|audio)/").containsMatchIn(x)))
            ) return x
            // Nested objects and arrays are searched recursively. Strings that do not match,
            // numbers and booleans are skipped.
            if (x is JSONObject || x is JSONArray) {
                playbackUrl(x)?.let { return it }
            }
        }
        return null
    }

    /** Response JSON, or its text when that is non-empty. */
    private fun data(r: LinkedInPhone.Response): Any? =
        r.json ?: r.text.takeIf { it.isNotEmpty() }

    /** JS `a ?? b ?? …` nullish coalescing (undefined/null skip; false/0 win). */
    fun coalesce(vararg values: Any?): Any? =
        values.firstOrNull { it != null && it != JSONObject.NULL }

    /**
     * Builds a createMessage request for one recipient. A null text becomes "", the origin token
     * and tracking id are generated fresh on each call, and deduplication by client token is
     * turned off.
     */
    fun mediaMessage(
        text: String?,
        mailboxUrn: String,
        recipientUrn: String,
        renderContent: JSONObject,
    ): LinkedInVoyager.Request = LinkedInVoyager.Request(
        url = "https://www.linkedin.com/voyager/api/voyagerMessagingDashMessengerMessages?action=createMessage",
        method = "POST",
        body = LinkedInJs.obj(
            "message" to LinkedInJs.obj(
                "body" to LinkedInJs.obj("attributes" to JSONArray(), "text" to (text ?: "")),
                "originToken" to LinkedInVoyager.originToken(),
                "renderContentUnions" to JSONArray().put(renderContent),
            ),
            "mailboxUrn" to mailboxUrn,
            "trackingId" to LinkedInVoyager.trackingId(),
            "dedupeByClientGeneratedToken" to false,
            "hostRecipientUrns" to JSONArray().put(recipientUrn),
        ).toString(),
        contentType = "application/json",
    )

    /** @throws Failure when the media can't be fetched, registered or uploaded. */
    suspend fun uploadShareMedia(mediaUrl: String, io: LinkedInIO): Pair<String, String> {
        // Download failures propagate as Failure before anything is registered.
        val m = fetchMedia(mediaUrl)
        // Parameters are stripped, so "image/jpeg; q=1" becomes "image/jpeg". The stripped value
        // is also used as the PUT Content-Type.
        val mime = m.mimeType.substringBefore(";").trim()
        // Only video/ and image/ types are accepted. An empty type is reported as "unknown", and
        // this check runs before the empty-body check.
        val category = when {
            mime.startsWith("video/") -> "VIDEO"
            mime.startsWith("image/") -> "IMAGE"
            else -> throw Failure("Unsupported media type: ${mime.ifEmpty { "unknown" }}")
        }
        if (m.data.isEmpty()) throw Failure("Media is empty")

        // The filename comes from the subtype: video/quicktime gives upload.mov, image/jpeg gives
        // upload.jpg, video/mp4 gives upload.mp4, and a missing subtype gives upload.bin. Unlike
        // the messaging path, no mimeType is sent.
        val reg = io.send(
            LinkedInVoyager.Request(
                url = REGISTER_URL,
                method = "POST",
                body = LinkedInJs.obj(
                    "mediaUploadType" to (if (category == "VIDEO") "VIDEO_SHARING" else "IMAGE_SHARING"),
                    "fileSize" to m.data.size,
                    "filename" to ("upload." + mime.split("/").getOrElse(1) { "" }.ifEmpty { "bin" }
                        .replaceFirst("quicktime", "mov")
                        .replaceFirst("jpeg", "jpg")),
                ).toString(),
                contentType = "application/json; charset=UTF-8",
            )
        )
        if (!reg.ok) throw Failure("Media registration failed: HTTP ${reg.status}")

        // One node is chosen: the first truthy one among data.value, value and the whole root. All
        // the lookups below read only inside that node.
        val v = (reg.json as? JSONObject)?.optJSONObject("data")?.opt("value")
            .takeIf { LinkedInJs.truthy(it) }
            ?: (reg.json as? JSONObject)?.opt("value").takeIf { LinkedInJs.truthy(it) }
            ?: (reg.json as? JSONObject).takeIf { LinkedInJs.truthy(it) }
        // A chosen value that is not an object becomes an empty object, so both lookups fail and
        // the method throws below.
        val root = v as? JSONObject ?: JSONObject()
        // The URL is the first value that LinkedInSearch.firstTruthyValue accepts, taken in the
        // listed order.
        val uploadUrl = LinkedInSearch.firstTruthyValue(listOf(
            root.opt("singleUploadUrl"),
            root.opt("uploadUrl"),
        ))
        val mediaUrn = LinkedInSearch.firstTruthyValue(listOf(
            root.opt("urn"),
            root.opt("mediaArtifactUrn"),
            root.opt("assetUrn"),
            root.opt("asset"),
        ))
        if (uploadUrl == null) {
            // A non-empty partUploadRequests array selects a message asking for a smaller file
            // instead of the generic one.
            val hasMultipart = root.optJSONArray("partUploadRequests")?.length()?.let { it > 0 } == true
            throw Failure(if (hasMultipart)
                "LinkedIn asked for a multipart upload, which is not supported yet (try a smaller file)"
            else
                "Media registration returned no upload URL"
            )
        }
        if (mediaUrn == null) throw Failure("Media registration returned no media URN")
        // The URN is prefixed the same way as in uploadMessagingMedia.
        val mediaUrnStr = LinkedInJs.jsString(mediaUrn).let {
            if (it.startsWith("urn:li:digitalmediaAsset:")) it else "urn:li:digitalmediaAsset:$it"
        }
        val put = io.send(
            LinkedInVoyager.Request(
                url = LinkedInJs.jsString(uploadUrl),
                method = "PUT",
                headers = mapOf("Accept" to "*/*"),
                contentType = mime,
                binaryBody = m.data,
            )
        )
        if (!put.ok) throw Failure("Media PUT failed: HTTP ${put.status}")
        // Only videos wait. The Boolean from waitForVideo is not checked, so the method returns
        // after at most about 90 s whether or not playback became available.
        if (category == "VIDEO") waitForVideo(mediaUrnStr, io)
        // Returns the category with the prefixed URN, for example ("IMAGE",
        // "urn:li:digitalmediaAsset:abc").
        return category to mediaUrnStr
    }

    /** Polls the playback-metadata endpoints until the video is playable.
     *  ≤90s budget, 3s polls. */
    suspend fun waitForVideo(mediaUrn: String, io: LinkedInIO): Boolean {
        val encoded = LinkedInVoyager.encodeURIComponent(mediaUrn)
        // The deadline is 90 s of wall-clock time from the start of the call.
        val deadline = System.currentTimeMillis() + 90_000
        // The deadline is checked only between rounds, so a round that starts just before it still
        // sends both requests.
        while (System.currentTimeMillis() < deadline) {
            for (u in listOf(
                "https://www.linkedin.com/voyager/api/voyagerVideoDashMediaPlayMetadata?action=playback&mediaUrn=$encoded",
                "https://www.linkedin.com/voyager/api/voyagerDashMediaMetadata?mediaUrn=$encoded&q=urn",
            )) {
                val r = io.send(LinkedInVoyager.Request(url = u, headers = mapOf("Accept" to "*/*")))
                // Returns true once either endpoint yields a URL that playbackUrl recognises.
                if (r.ok && LinkedInJs.truthy(data(r)) && playbackUrl(r.json) != null) return true
            }
            // Each round is followed by a 3 s pause, which allows about 30 rounds within the
            // budget.
            delay(3_000)
        }
        // Reached only after the deadline passes with no playable URL.
        return false
    }

    /**
     * Problems with input, media and the response come back as a JSON result with ok set to false.
     * JSONException is the only failure declared as thrown.
     */
    @Throws(JSONException::class)
    suspend fun createShare(
        text: String?,
        visibility: Any? = null,
        allowedCommentersScope: Any? = null,
        mentions: Any? = null,
        rootBroadcastUrn: String? = null,
        mediaUrls: List<String> = emptyList(),
        io: LinkedInIO,
    ): JSONObject {
        // Rejected only when the text is blank and there is no rootBroadcastUrn, so a reshare with
        // empty text passes.
        if (text.isNullOrBlank() && rootBroadcastUrn.isNullOrEmpty()) {
            return LinkedInJs.obj("ok" to false, "error" to "missing text")
        }
        // Upload all media before building the post.
        val media = try {
            // Uploads run one after another in list order. The first failure skips the remaining
            // uploads, and anything already uploaded is left unused.
            mediaUrls.map { uploadShareMedia(it, io) }
        } catch (e: Exception) {
            // Catches any exception, not only Failure, and reports its message.
            return LinkedInJs.obj("ok" to false, "error" to "Media upload failed: ${e.message}")
        }
        val hasVideo = media.any { it.first == "VIDEO" }
        // A video combined with any other media is rejected only after every item has been
        // uploaded. Several images are allowed.
        if (hasVideo && media.size > 1) {
            return LinkedInJs.obj("ok" to false, "error" to "A LinkedIn post takes one video, or images only")
        }

        // Defaults are ALL for commenters and ANYONE for visibility. Mentions are used only when
        // they are a JSONArray.
        val post = LinkedInJs.obj(
            "allowedCommentersScope" to (allowedCommentersScope ?: "ALL"),
            "intendedShareLifeCycleState" to "PUBLISHED",
            "origin" to "FEED",
            "visibilityDataUnion" to LinkedInJs.obj("visibilityType" to (visibility ?: "ANYONE")),
            "commentary" to LinkedInJs.obj(
                "text" to (text ?: ""),
                "attributesV2" to (mentions as? JSONArray ?: JSONArray()),
            ),
        )
        if (!rootBroadcastUrn.isNullOrEmpty()) post.put("rootBroadcastUrn", rootBroadcastUrn)
        // A single item keeps its own category. Several items can only be images at this point,
        // because of the check above, and go under multiImage.
        if (media.size == 1) {
            post.put("media", LinkedInJs.obj(
                "category" to media[0].first,
                "mediaUrn" to media[0].second,
                "tapTargets" to JSONArray(),
                "altText" to "",
            ))
        } else if (media.size > 1) {
            post.put("media", LinkedInJs.obj(
                "category" to "IMAGE",
                "multiImage" to LinkedInJs.obj("images" to
                    media.map {
                        LinkedInJs.obj("mediaUrn" to it.second, "tapTargets" to JSONArray(), "altText" to "")
                    }
                ),
            ))
        }
        // The same queryId appears in both the URL and the body.
        val req = LinkedInVoyager.Request(
            url = "https://www.linkedin.com/voyager/api/graphql?action=execute&queryId=voyagerContentcreationDashShares.$SHARE_HASH",
            method = "POST",
            headers = mapOf("x-li-pem-metadata" to "Voyager - Sharing - CreateShare=sharing-create-content"),
            body = LinkedInJs.obj(
                "variables" to LinkedInJs.obj("post" to post),
                "queryId" to "voyagerContentcreationDashShares.$SHARE_HASH",
                "includeWebMetadata" to true,
            ).toString(),
            contentType = "application/json; charset=UTF-8",
        )
        // While the create comes back with a GraphQL error and media was
        // attached, retry it (up to 3 retries, 15s apart).
        var attempt = 1
        // attempt counts sends. The loop allows at most four sends, which is three retries and 45
        // s of extra waiting.
        var r = io.send(req)
        // Retries happen only when the HTTP call succeeded, a GraphQL error is present and media
        // was attached. Text-only posts and reposts never retry.
        while (r.ok && gqlError(r) != null && media.isNotEmpty() && attempt < 4) {
            delay(15_000)
            r = io.send(req)
            attempt++
        }
        // For an HTTP failure, the response's bridge object is returned as it is.
        if (!r.ok) return r.bridge
        // The reported status is extensions.status when truthy, and otherwise the HTTP status. The
        // message falls back to "share failed".
        val err = gqlError(r)
        if (err != null) {
            return LinkedInJs.obj(
                "ok" to false,
                "status" to (LinkedInSearch.firstTruthyValue(
                    listOf(err.optJSONObject("extensions")?.opt("status"))
                ) ?: r.status),
                "error" to "LinkedIn: ${LinkedInJs.nonEmptyString(err.opt("message")) ?: "share failed"}",
                "data" to data(r),
            )
        }
        val j = r.json
        // The create result is looked up under data.data first and then under data.
        val created = (j as? JSONObject)?.optJSONObject("data")
            ?.optJSONObject("data")?.optJSONObject("createContentcreationDashShares")
            ?: (j as? JSONObject)?.optJSONObject("data")
                ?.optJSONObject("createContentcreationDashShares")
        // The key falls back to "*entity" and then to "", so shareUrn is null when neither field
        // yields a share URN.
        val resourceKey = LinkedInJs.nonEmptyString(created?.opt("resourceKey"))
            ?: LinkedInJs.nonEmptyString(created?.opt("*entity")) ?: ""
        val shareUrn = LinkedInVoyager.firstMatch(resourceKey, "(urn:li:share:\\d+)")
        // The activity URN and share URL come from the response's `included` block.
        var activityUrn: String? = null
        var shareUrl: String? = null
        // Every included object is scanned. When several match, the later ones overwrite
        // activityUrn and shareUrl, so the last match wins.
        for (obj in LinkedInJs.objects((j as? JSONObject)?.optJSONArray("included"))) {
            (obj.optJSONObject("status")
                ?.optJSONObject("lifecycleState")?.opt("*PublishedState") as? String)
                ?.let { LinkedInVoyager.firstMatch(it, "(urn:li:activity:\\d+)") }
                .takeIf { it != null }
                ?.let { activityUrn = it }
            (obj.optJSONObject("socialContent")?.opt("shareUrl") as? String)
                ?.let { shareUrl = it }
        }
        // postUrn is the activity URN when one was found, and otherwise the share URN, which may
        // be null.
        return LinkedInJs.obj(
            "ok" to true,
            "status" to r.status,
            "data" to data(r),
            "shareUrn" to shareUrn,
            "activityUrn" to activityUrn,
            "shareUrl" to shareUrl,
            // Prefer the activity URN as the post id.
            "postUrn" to (activityUrn ?: shareUrn),
        )
    }

    /** The first in-band GraphQL error when the create result is missing, else null. */
    private fun gqlError(r: LinkedInPhone.Response): JSONObject? {
        // The errors array is read from inside the data object, not from the root.
        val data = (r.json as? JSONObject)?.optJSONObject("data")
        // The create result counts only when it is truthy, under either data.data or data.
        val created = data?.optJSONObject("data")?.opt("createContentcreationDashShares")
            ?.takeIf { LinkedInJs.truthy(it) }
            ?: data?.opt("createContentcreationDashShares")
                ?.takeIf { LinkedInJs.truthy(it) }
        val errors = data?.optJSONArray("errors")
        // An error is reported only when the create result is missing and errors is non-empty. If
        // any result exists, the errors are ignored.
        if (created == null && errors != null && errors.length() != 0) {
            // A first entry that is not an object becomes an empty object, so the caller's message
            // falls back to "share failed".
            return errors.optJSONObject(0) ?: JSONObject()
        }
        return null
    }

    /** Native re-share: rootBroadcastUrn = the post's activity URN, no media. */
    @Throws(JSONException::class)
    suspend fun repost(postUrn: String, text: String?, visibility: Any?, mentions: Any?, io: LinkedInIO): JSONObject {
        // Uses the activity URN found in postUrn, or the whole postUrn when none is found. With no
        // media attached, createShare sends once and never retries.
        val activity = LinkedInVoyager.firstMatch(postUrn, "(urn:li:activity:\\d+)")
        // A null text posts with empty commentary.
        return createShare(
            text = text ?: "",
            visibility = visibility,
            mentions = mentions,
            rootBroadcastUrn = activity ?: postUrn,
            io = io,
        )
    }

    /**
     * Carries only a message. It is thrown by the download and upload helpers, and createShare
     * catches it during uploads.
     */
    class Failure(message: String) : Exception(message)
}
