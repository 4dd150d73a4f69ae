// The launcher: the phone's part, no more. It starts the stand-in servers, launches MainActivity under
// Robolectric and follows a script, one step a line:
//   tap TEXT [#N] | hold TEXT [#N] | swipe TEXT up|down|left|right | type LABEL TEXT | back | wait TEXT |
//   wait-gone TEXT | sleep SECONDS | open HREF | push KEY=VALUE ... | pick FILE | texts | shot FILE.png |
//   serve HOST/PATH [JSON] (the stand-in's answer there, set or dropped)
// (a LABEL of several words, or a push VALUE with spaces, goes in double quotes).
// It prints each step, saves the screenshots and exits non-zero on the first step that fails.
package company.thetool.everything.launcher

import org.junit.runner.JUnitCore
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
        // The stand-in servers start inside Robolectric's sandbox (Session's rule), where Conscrypt works.
        val result = JUnitCore().run(Session::class.java)
        result.failures.forEach { System.err.println("FAILED: ${it.trace}") }
        exitProcess(if (result.wasSuccessful() && result.runCount == 1) 0 else 1)
    }
}
