/*
 * Keeps the phone working the workspace's LinkedIn tunnel queue in a background loop, one pass
 * every POLL_MS after the previous pass ends. Each pass sends a heartbeat, reads the pending jobs,
 * claims each one with a PATCH, runs its action through `run` and PATCHes back a completed or
 * failed record. `status` is the one shared state: the loop, `start`/`stop` and each finished job
 * update it. `ranToday` is also persisted in preferences under a day key, so the count survives
 * restarts and resets on a new local date.
 */
package company.thetool.everything.linkedin

import company.thetool.everything.EverythingApp
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the workspace's queued LinkedIn work on this phone: tells the app the phone is up
 * (heartbeat), takes the pending `/api/linkedin/tunnel` jobs, runs each with the phone's session
 * and writes its result back, so the server's tunnel callers see it completed.
 */
object LinkedInTunnelClient {

    /** What the LinkedIn screen shows about the phone's runner. */
    data class Status(
        val running: Boolean = false,
        val lastHeartbeatOk: Boolean? = null,
        val lastPollAt: Long? = null,
        val ranToday: Int = 0,
        val lastAction: String? = null,
        val lastError: String? = null,
    )

    /**
     * The wait comes after each pass, so passes start roughly a pass's duration plus 30 s apart.
     */
    const val POLL_MS = 30_000L
    /**
     * Holds the ISO date (for example 2024-05-01) that the RAN count belongs to.
     */
    private const val DAY = "linkedin.tunnel.day"
    private const val RAN = "linkedin.tunnel.ranToday"

    /**
     * Seeded from preferences, so a restart shows the count already reached today.
     */
    private val _status = MutableStateFlow(Status(ranToday = ranToday()))
    val status: StateFlow<Status> = _status

    /**
     * Only one loop at a time: `start` checks it and `stop` cancels and clears it.
     */
    private var job: Job? = null

    /** Starts polling in [scope] unless it already runs. */
    fun start(scope: CoroutineScope) {
        // A second `start` while the loop is alive does nothing, so two loops never claim jobs
        // side by side.
        if (job?.isActive == true) return
        _status.update { it.copy(running = true) }
        job = scope.launch {
            while (isActive) {
                // Any failure other than cancellation is recorded and the loop carries on to the
                // next pass, so one bad pass doesn't stop polling.
                try {
                    pollOnce()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that `stop` (or the scope ending) actually ends
                    // the loop.
                    throw e
                } catch (e: Exception) {
                    _status.update { it.copy(lastError = e.message ?: "Polling failed") }
                }
                delay(POLL_MS)
            }
        }
    }

    /**
     * After this, `start` can launch a fresh loop, since `job` is null again.
     */
    fun stop() {
        job?.cancel()
        job = null
        _status.update { it.copy(running = false) }
    }

    /** One heartbeat and one pass over the pending jobs; returns how many ran. */
    suspend fun pollOnce(): Int {
        // Without a connected phone session nothing is sent, not even the heartbeat.
        if (!LinkedInPhone.isConnected()) return 0
        val beat = LinkedInAppApi.call("POST", "/api/linkedin/tunnel/heartbeat",
            LinkedInJs.obj("source" to "phone", "mailboxUrn" to LinkedInSession.account.value?.mailboxUrn))
        // The poll time is recorded whether or not the heartbeat succeeded.
        _status.update { it.copy(lastHeartbeatOk = beat.ok, lastPollAt = System.currentTimeMillis()) }
        val pending = LinkedInAppApi.call("GET", "/api/linkedin/tunnel?status=pending")
        // A failed read ends the pass with 0 and leaves `lastError` set until a later job clears
        // it.
        if (!pending.ok) {
            _status.update { it.copy(lastError = "Couldn't read the queue (HTTP ${pending.status})") }
            return 0
        }
        // The response may be a bare array, or an object whose `jobs` (then `data`) member holds
        // the list.
        val jobs = LinkedInJs.objects(pending.json as? JSONArray ?: LinkedInJs.get(pending.json, "jobs")
            ?: LinkedInJs.get(pending.json, "data"))
        var ran = 0
        for (j in jobs) {
            // A string id is used as is, and a numeric id goes through `LinkedInJs.jsString`; a
            // job with neither, or without an action, is skipped.
            val id = LinkedInJs.nonEmptyString(j.opt("id")) ?: LinkedInJs.number(j.opt("id"))?.let { LinkedInJs.jsString(it) } ?: continue
            val action = LinkedInJs.nonEmptyString(j.opt("action")) ?: continue
            val path = "/api/linkedin/tunnel?id=${LinkedInVoyager.encodeURIComponent(id)}"
            // Claimed first, so the desktop extension doesn't run it as well.
            val claim = LinkedInAppApi.call("PATCH", path, LinkedInJs.obj("status" to "running", "executor" to "phone"))
            // If the claim is refused, the job is left alone for whoever claimed it.
            if (!claim.ok) continue
            val update = try {
                // A job without an `args` object runs with an empty one.
                val result = run(action, j.optJSONObject("args") ?: JSONObject())
                LinkedInJs.obj("status" to "completed", "result" to result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A thrown error becomes a failed record, so the job is never left in `running` by
                // this pass.
                LinkedInJs.obj("status" to "failed", "error" to (e.message ?: "failed"))
            }
            // The write-back's own answer isn't checked; the job still counts as run.
            LinkedInAppApi.call("PATCH", path, update)
            // `ran` counts every claimed job, failed ones included.
            ran++
            val today = countRun()
            _status.update {
                it.copy(ranToday = today, lastAction = action,
                    lastError = if (update.optString("status") == "failed") update.optString("error") else null)
            }
        }
        return ran
    }

    /** Runs one tunnel action with the phone's session. */
    suspend fun run(action: String, args: JSONObject): JSONObject = when (action) {
        // A raw Voyager call; writes are paced, reads are not.
        "linkedin_api" -> {
            // The request goes to `LinkedInPhone.write` for any method other than exactly "GET",
            // including lower-case "get".
            val method = LinkedInJs.nonEmptyString(args.opt("method")) ?: "GET"
            val headers = args.optJSONObject("headers")
            // Header values are read with `optString`, so each one is passed on as text.
            val headerMap = headers?.keys()?.asSequence()?.associateWith { headers.optString(it) } ?: emptyMap()
            // A string body is sent as it stands; an object or array is serialized; an absent or
            // JSON null body gives no body.
            val body = args.opt("body")?.takeIf { it != JSONObject.NULL }?.let { if (it is String) it else it.toString() }
            // Example: headers {"content-type": "application/json", "X-A": "1"} give contentType
            // "application/json" and headers {"X-A": "1"}, since the match ignores case.
            val contentType = headerMap.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value
            val req = LinkedInVoyager.Request(
                url = args.optString("url"),
                method = method,
                body = body,
                headers = headerMap.filterKeys { !it.equals("Content-Type", ignoreCase = true) },
                contentType = contentType,
            )
            (if (method == "GET") LinkedInPhone.call(req) else LinkedInPhone.write(req)).bridge
        }
        "linkedin_people_search" -> LinkedInPhonePorts.peopleSearch(args)
        "linkedin_company_search" -> LinkedInPhonePorts.companySearch(args)
        "linkedin_search_capabilities" -> LinkedInPhonePorts.searchCapabilities(args.optBoolean("refresh"))
        "linkedin_inbox_sync" -> LinkedInJs.nonEmptyString(args.opt("workspaceId"))
            ?.let { LinkedInInboxSync.run(it, args.optBoolean("recent", true)) }
            ?: LinkedInJs.obj("ok" to false, "error" to "missing workspaceId")
        else -> LinkedInPhonePorts.tunnel(action, args)
    }

    private fun ranToday(): Int {
        val p = EverythingApp.prefs
        // Example: stored day is yesterday with count 5, so this returns 0 and the next `countRun`
        // writes today's date with 1.
        return if (p.getString(DAY, null) == LocalDate.now().toString()) p.getInt(RAN, 0) else 0
    }

    private fun countRun(): Int {
        // The day is rechecked on every call, so the first run after midnight starts again at 1.
        val n = ranToday() + 1
        EverythingApp.prefs.edit().putString(DAY, LocalDate.now().toString()).putInt(RAN, n).apply()
        return n
    }
}
