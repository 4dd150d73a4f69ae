// Starts the stand-in servers before the app (the launcher's and the tests' first rule) and stops them after.
package company.thetool.everything.launcher

import company.thetool.everything.standins.StandIns
import org.junit.rules.ExternalResource
import java.io.File

class StandInsRule(private val seed: File? = null) : ExternalResource() {
    lateinit var running: StandIns.Running

    override fun before() {
        running = StandIns.start(seed)
    }

    override fun after() = running.stop()
}
