/*
 * Fetches a video's thumbnail over HTTP with the user's bearer token and keeps decoded bitmaps in
 * memory by id. A cache hit returns at once. Otherwise a token is required, and the request runs
 * on the IO dispatcher. Only a successful decode is cached, so a missing token, a non-200 reply,
 * an exception or undecodable bytes give null, and a later call tries again.
 */
package company.thetool.everything.features.settings

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import company.thetool.everything.auth.Auth
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads a video's thumbnail with the user's access token and keeps the decoded
 * bitmaps in a small in-memory LRU cache.
 */
internal object ThumbLoader {
    val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * sizeOf is not overridden, so the limit counts entries: at most 40 bitmaps, however large
     * each is.
     */
    private val cache = LruCache<String, Bitmap>(40)

    suspend fun image(id: String): Bitmap? {
        cache[id]?.let { return it }
        val token = Auth.accessToken() ?: return null
        val bmp = withContext(Dispatchers.IO) {
            // Network and decode exceptions become null instead of reaching the caller.
            runCatching {
                http.newCall(
                    Request.Builder()
                        .url("https://app.example/api/videos/$id/thumb")
                        .header("Authorization", "Bearer $token")
                        .build(),
                ).execute().use { resp ->
                    if (resp.code != 200) null
                    else resp.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            }.getOrNull()
        }
        // Null results are never stored.
        bmp?.let { cache.put(id, it) }
        return bmp
    }
}
