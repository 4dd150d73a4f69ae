/*
 * Builds a no-argument callback that passes this resume to onMenu.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ

internal fun MenuResume(onMenu: (SJ) -> Unit, resume: SJ): () -> Unit =
    { onMenu(resume) }
