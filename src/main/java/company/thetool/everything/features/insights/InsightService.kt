/*
 * Wraps authenticated HTTP and database reads for Insights data, wrapping every result in J. GET
 * runs on a private OkHttp client with the token from Auth, while POST, PATCH and DELETE go
 * through Api. get hands back non-2xx statuses as a Response, json builds on it to throw
 * Api.Failure instead, and profile reads one profiles row through rows.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Data layer for the Insights screen: thin wrappers over [Api] for `/api` routes,
 * plus [Db] reads. Auth token comes from [Auth].
 */
object InsightService {

    /**
     * A 60-second read timeout makes a stalled GET end in Api.Failure with status 0.
     */
    private val http = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    data class Response(val status: Int, val json: J) {
        val ok: Boolean get() = status in 200..299
    }

    /** Low-level GET that surfaces non-2xx as a [Response] (no exception). */
    suspend fun get(path: String): Response {
        // The token is read before switching to IO, so being signed out throws status 401 before
        // any request is built.
        val token = Auth.accessToken() ?: throw Api.Failure(401, "Signed out")
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("https://app.example$path")
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .header("Authorization", "Bearer $token")
                .build()
            try {
                http.newCall(req).execute().use { resp ->
                    Response(resp.code, J.parse(resp.body?.string().orEmpty()))
                }
            } catch (e: Exception) {
                // Transport errors and anything J.parse throws both end up here as status 0 with
                // the exception message.
                throw Api.Failure(0, e.message ?: "Network error")
            }
        }
    }

    /** GET that throws [Api.Failure] on non-2xx. */
    suspend fun json(path: String): J {
        val r = get(path)
        if (r.ok) return r.json
        // The message comes from the body's error field; for example, a 404 without one gives
        // "Something went wrong (404)."
        throw Api.Failure(
            r.status,
            r.json["error"].text ?: "Something went wrong (${r.status})."
        )
    }

    suspend fun post(path: String, body: Map<String, Any?>): J =
        J(Api.postJson(path, body))

    suspend fun patch(path: String, body: Map<String, Any?>): J =
        J(Api.patchJson(path, body))

    suspend fun delete(path: String, body: Map<String, Any?>? = null): J =
        J(Api.deleteJson(path, body))

    suspend fun rows(query: Db.Query): List<J> =
        J(query.execute().json).array

    /** The signed-in user's id (from [AppSession]). */
    val userId: String? get() = AppSession.userId

    /** The signed-in user's `profiles` row. */
    suspend fun profile(): J {
        val uid = userId ?: return J.Null
        // Any query failure also yields J.Null, the same as being signed out or having no matching
        // row.
        return runCatching {
            rows(
                Db.from("profiles")
                    .select("id, full_name, email, avatar_url, workspace_id")
                    .eq("id", uid).limit(1)
            ).firstOrNull()
        }.getOrNull() ?: J.Null
    }
}
