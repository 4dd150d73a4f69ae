package company.thetool.everything.features.settings

import kotlinx.coroutines.delay

/**
 * The X tunnel: POST creates a background job, poll it every 2s until it settles, or
 * give up after 5 minutes.
 */
object XTunnel {

    suspend fun run(action: String, args: Map<String, Any> = emptyMap()): SJ {
        val start = SettingsHTTP.post("/api/x/tunnel", mapOf("action" to action, "args" to args))
        // A start response without an id throws with code 0 and the server's error when present.
        val id = start["id"].text ?: throw SettingsHTTP.Failure(0, start["error"].text ?: "Could not start $action")
        val deadline = System.currentTimeMillis() + 300_000L
        // Comparing the difference with zero keeps the deadline check correct even if the clock
        // values overflow.
        while (System.currentTimeMillis() - deadline < 0) {
            delay(2_000)
            // A null poll result is skipped and retried until the deadline.
            val job = SettingsHTTP.tryGet("/api/x/tunnel?id=${SettingsHTTP.q(id)}")
            if (job != null && setOf("completed", "failed", "skipped").contains(job["status"].str)) return job
        }
        // No error key here, so failure() gives "<prefix> timeout".
        return SJ.of(mapOf("status" to "timeout"))
    }

    /** Why a settled job did not produce a result — `<prefix> <status>[: <error>]`. */
    fun failure(prefix: String, job: SJ): String {
        val status = job["status"].str
        val reason = job["error"].text
        return "$prefix $status${if (reason == null) "" else ": $reason"}"
    }
}
