package company.thetool.everything.data

import android.content.Context
import android.content.SharedPreferences
import company.thetool.everything.EverythingApp
import company.thetool.everything.auth.Auth
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.serializer

/**
 * JSON cache in shared preferences. Entries are namespaced by the signed-in user
 * ("anon" when signed out).
 */
object Cache {

    /**
     * Example: user "u1" and k "feed" give "cache.u1.feed". Entries written while signed out stay
     * under "anon" and aren't read after sign-in.
     */
    fun key(k: String): String = "cache.${Auth.userId ?: "anon"}.$k"

    @PublishedApi
    internal val prefs: SharedPreferences
        get() = EverythingApp.context.getSharedPreferences("cache", Context.MODE_PRIVATE)

    inline fun <reified T> put(k: String, value: T) {
        // A value that fails to encode is dropped, and nothing is written.
        runCatching { prefs.edit().putString(key(k), AppJson.json.encodeToString(serializer<T>(), value)).apply() }
    }

    inline fun <reified T> get(k: String): T? {
        val raw = prefs.getString(key(k), null) ?: return null
        // A missing entry, or one that no longer decodes as T, yields null.
        return runCatching { AppJson.json.decodeFromString<T>(raw) }.getOrNull()
    }

    fun remove(k: String) {
        prefs.edit().remove(key(k)).apply()
    }

    /** Store a raw string under [k]. */
    fun putRaw(k: String, value: String) {
        prefs.edit().putString(key(k), value).apply()
    }

    /** The raw string stored under [k], or null. */
    fun getRaw(k: String): String? = prefs.getString(key(k), null)
}
