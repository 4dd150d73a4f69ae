/*
 * Edits the "action" key of a trigger config through a dropdown; choosing "any" writes JSON null,
 * and a null action shows as "any".
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

internal class ActivityActionOptions(private val c: MutableState<JsonObject>) {
    @Composable operator fun invoke() {
        val cur = cj(c, "action").text
        // Keeps an unknown saved action selectable without listing it twice.
        val opts = WFTriggerDefs.activityActions + listOfNotNull(cur?.takeIf { it !in WFTriggerDefs.activityActions })
        val options = listOf("any" to "Any activity") + opts.map { it to it.replace('_', ' ') }
        OptionMenu(options, cur ?: "any") { v -> setC(c, "action", if (v == "any") JsonNull else js(v)) }
    }
}
