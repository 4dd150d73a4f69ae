/*
 * Assembles one sequence's detail: the sequence row, its steps, its enrollments with joined
 * contact, company and current step, and the workspace's unsubscribe settings.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads the sequence first, then fetches its steps and enrollments in parallel via `async {}`.
 * The workspace's unsubscribe_settings are best-effort and null on failure.
 */
suspend fun CoroutineScope.seqDetail(id: String): SeqService.Detail {
    // This runs before any async child starts, so a failure here throws with no parallel work
    // begun.
    val sequence = SeqService.sequence(id)
    val stepsR = async { SeqService.steps(id) }
    val enrR  = async {
        // Each enrollment embeds its contact, that contact's company and its current step, and
        // rows come newest first.
        val rows = J(Db.from("sequence_enrollments")
            .select("*, contact:contacts(id, name, email, image_url, job_title, headline, persona, department, location, timezone, status, email_status, linkedin_url, company_id, company:companies!contacts_company_id_fkey(id, name, domain, industry, employee_count, employee_range, headquarters, logo_url)), current_step:sequence_steps(id, step_type, position, execution_mode)")
            .eq("sequence_id", id)
            .order("created_at", ascending = false)
            .execute().json).array
        rows.map { SeqEnrollment.of(it) }
    }
    val ws = sequence.workspaceId
    val unsub = if (ws != null) {
        runCatching {
            // An empty result makes [0] throw, and runCatching turns that into null.
            val row = J(Db.from("workspaces").select("unsubscribe_settings").eq("id", ws).execute().json)[0]
            row["unsubscribe_settings"]
        }.getOrNull()
    } else null
    // The settings lookup above overlaps both jobs, and await rethrows either job's failure.
    val steps = stepsR.await()
    val enrollments = enrR.await()
    return SeqService.Detail(sequence, steps, enrollments, unsub)
}
