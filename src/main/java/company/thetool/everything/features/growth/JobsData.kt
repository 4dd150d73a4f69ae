/*
 * Read-only holder whose baseResume is recomputed on each access.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ

/** Jobs, statuses and resumes loaded together. */
internal class JobsData(
    val jobs: List<JobItem>,
    val statuses: List<JobStatus>,
    val resumes: List<SJ>,
) {
    /**
     * The first resume of kind base wins, and the result is null when none matches.
     */
    val baseResume: SJ? get() = resumes.firstOrNull { it["kind"].text == "base" }
}
