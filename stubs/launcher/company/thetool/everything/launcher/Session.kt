// The launcher's run of MainActivity under Robolectric (see Launcher.kt): follows the script file.
package company.thetool.everything.launcher

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import company.thetool.everything.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
    @get:Rule(order = 0)
    val servers = StandInsRule(System.getProperty("launcher.seed").orEmpty().takeIf { it.isNotBlank() }?.let(::File))

    @get:Rule(order = 1)
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun run() {
        val phone = Phone(rule)
        // The phone's audio player: Robolectric's knows no media of its own, so every source plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        File(System.getProperty("launcher.script")).readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                println("> $line")
                // `serve HOST/PATH JSON`: the stand-in answers there with JSON (`{"_status":503}`: an outage); `serve HOST/PATH` drops it.
                val served = Regex("serve (\\S+)\\s*(.*)").matchEntire(line)?.groupValues
                val store = servers.running.resources.store
                if (served != null) served[1].let { if (served[2].isEmpty()) store.remove(it) else store[it] = Json.parseToJsonElement(served[2]) }
                // {code:EMAIL} stands for the sign-in code the auth stand-in last emailed to EMAIL.
                else phone.step(Regex("\\{code:([^}]+)}").replace(line) { servers.running.auth.codes[it.groupValues[1]].orEmpty() })
            }
    }
}
