/*
 * Sends requests through Api.raw and returns a Result, so an Api.Failure becomes a non-ok Result
 * with its status instead of an exception.
 */
package company.thetool.everything.linkedin

import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.parseJson
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

object LinkedInAppApi {
    suspend fun call(method: String, path: String, body: Any? = null): Result {
        return try {
            // JSONObject and JSONArray bodies are stringified directly, other non-null values go
            // through AppJson.encodeAny, and a null body stays null.
            val json = body?.let { if (it is JSONObject || it is JSONArray) it.toString() else AppJson.encodeAny(it).toString() }
            val text = Api.raw(method, path, json)
            // Success is always recorded as status 200.
            Result(ok = true, status = 200, json = parseJson(text))
        } catch (e: Api.Failure) {
            Result(ok = false, status = e.status, json = null)
        }
    }

    suspend fun sleep(ms: Long) = delay(ms)

    data class Result(val ok: Boolean, val status: Int, val json: Any?) {
        // Null whenever the parsed json is not a JSONObject, for example an array.
        val obj: JSONObject? get() = json as? JSONObject
    }
}
