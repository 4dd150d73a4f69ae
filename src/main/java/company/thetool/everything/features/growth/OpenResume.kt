/*
 * Builds a callback that opens the resume's route, so id 7 gives /jobs/resumes/7.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ

internal fun OpenResume(open: (String) -> Unit, resume: SJ): () -> Unit =
    { open("/jobs/resumes/" + resume.get("id").str) }
