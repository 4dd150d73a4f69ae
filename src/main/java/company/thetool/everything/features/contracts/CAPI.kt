package company.thetool.everything.features.contracts

import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The contracts' data access: table rows through [Db], the product API through [Api], and the
 * `documents` storage bucket. Every failure surfaces as a [Failure] with the HTTP status.
 */
object CAPI {
    /** A failed request: the HTTP status (0 when unreachable) and the server's message. */
    class Failure(val status: Int, message: String) : Exception(message)

    /** The signed-in user. */
    data class Me(val id: String, val email: String, val name: String)

    /** The signed-in user, from the session and the loaded profile. */
    fun me(): Me {
        val profile = AppSession.profile.value
        val session = Auth.session.value
        val email = profile?.email ?: session?.email ?: ""
        return Me(session?.userId ?: "", email, profile?.fullName ?: email.substringBefore('@'))
    }

    private suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (e: Api.Failure) {
        throw Failure(e.status, e.message ?: "Request failed")
    } catch (e: Db.Failure) {
        throw Failure(e.status, e.message ?: "Request failed")
    }

    /** The rows a query answers. */
    suspend fun rows(query: Db.Query): List<J> = call { J(query.execute().json).array }

    /** [values] with a [J] (a value read from another row) as its JSON. */
    private fun plain(values: Map<String, Any?>) = values.mapValues { (_, v) -> if (v is J) v.raw else v }

    /** Inserts one row into [table]; the row as stored. */
    suspend fun insert(table: String, values: Map<String, Any?>): J =
        call { J(Db.from(table).insert(plain(values)).single().execute().json) }

    /** Updates the row [id] of [table]; the row as stored. */
    suspend fun update(table: String, id: String, values: Map<String, Any?>): J =
        call { J(Db.from(table).update(plain(values)).eq("id", id).execute().json).array.firstOrNull() ?: J.Null }

    /** Deletes the row [id] of [table]. */
    suspend fun delete(table: String, id: String) {
        call { Db.from(table).delete().eq("id", id).execute() }
    }

    /** A product API call answering JSON. */
    suspend fun json(method: String, path: String, body: Any? = null): J = call {
        J(
            when (method.uppercase()) {
                "GET" -> Api.getJson(path)
                "POST" -> Api.postJson(path, body)
                "PATCH" -> Api.patchJson(path, body)
                "PUT" -> Api.putJson(path, body)
                "DELETE" -> Api.deleteJson(path, body)
                else -> throw Failure(0, "Unsupported method $method")
            },
        )
    }

    /** A product API file. */
    suspend fun bytes(path: String): ByteArray = call { Api.bytes(path) }

    // ---- storage ----------------------------------------------------------------------------

    private const val STORAGE = "${Db.base}/storage/v1"

    /** [name] with only letters, digits, dot, dash and underscore (others become `_`). */
    fun storageSafeName(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /** Uploads [bytes] to [bucket]/[path], replacing what is there. */
    suspend fun storageUpload(bucket: String, path: String, bytes: ByteArray, contentType: String) {
        storage(
            Request.Builder().url("$STORAGE/object/$bucket/$path").header("x-upsert", "true")
                .post(bytes.toRequestBody(contentType.toMediaType())),
        )
    }

    /** A signed URL for [bucket]/[path], valid for [expiresIn] seconds. */
    suspend fun storageSignedUrl(bucket: String, path: String, expiresIn: Int = 3600): String {
        val body = AppJson.encodeAny(mapOf("expiresIn" to expiresIn)).toString()
        val answer = J(AppJson.parse(storage(
            Request.Builder().url("$STORAGE/object/sign/$bucket/$path").post(body.toRequestBody(jsonType)),
        )))
        val signed = answer["signedURL"].text ?: answer["signedUrl"].text ?: throw Failure(0, "No signed URL")
        return if (signed.startsWith("http")) signed else "$STORAGE$signed"
    }

    /** Removes [paths] from [bucket]. */
    suspend fun storageRemove(bucket: String, paths: List<String>) {
        val body = AppJson.encodeAny(mapOf("prefixes" to paths)).toString()
        storage(Request.Builder().url("$STORAGE/object/$bucket").delete(body.toRequestBody(jsonType)))
    }

    private val jsonType = "application/json".toMediaType()

    private suspend fun storage(builder: Request.Builder): String {
        val token = Auth.accessToken() ?: throw Failure(401, "Signed out")
        val request = builder.header("apikey", Db.apiKey).header("Authorization", "Bearer $token").build()
        return withContext(Dispatchers.IO) {
            val (code, text) = try {
                Api.http.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            } catch (e: Exception) {
                throw Failure(0, e.message ?: "Network error")
            }
            if (code !in 200..299) throw Failure(code, runCatching { J(AppJson.parse(text))["message"].text }.getOrNull() ?: "Storage request failed ($code)")
            text
        }
    }
}
