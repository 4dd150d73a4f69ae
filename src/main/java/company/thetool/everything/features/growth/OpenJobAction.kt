package company.thetool.everything.features.growth

import company.thetool.everything.nav.AppNav

/**
 * Click callback that opens the job's route through AppNav; an id of 42 gives "/jobs/42".
 */
internal class OpenJobAction(private val nav: AppNav, private val j: JobItem) : () -> Unit {

    override fun invoke() {
        nav.open("/jobs/" + j.id)
    }
}
