// The launcher: the phone's part, no more. It starts the stand-in servers, launches MainActivity under
// Robolectric and follows a script, one step a line:
//   tap TEXT | type LABEL TEXT | back | wait TEXT | open HREF | texts | shot FILE.png
// It prints each step, saves the screenshots and exits non-zero on the first step that fails.
package company.thetool.everything.launcher

import company.thetool.everything.standins.StandIns
import org.junit.runner.JUnitCore
import java.io.File
import kotlin.system.exitProcess

object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        val script = System.getProperty("launcher.script").orEmpty()
        val seed = System.getProperty("launcher.seed").orEmpty()
        if (script.isBlank()) {
            System.err.println("usage: mvn -q test-compile exec:exec -Dscript=FILE [-Dseed=FILE]")
            exitProcess(2)
        }
        val servers = StandIns.start(seed.takeIf { it.isNotBlank() }?.let(::File))
        val result = try {
            JUnitCore().run(Session::class.java)
        } finally {
            servers.stop()
        }
        result.failures.forEach { System.err.println("FAILED: ${it.message ?: it.exception}") }
        exitProcess(if (result.wasSuccessful() && result.runCount == 1) 0 else 1)
    }
}
