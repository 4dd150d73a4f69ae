/*
 * Renders a deal's brief card and starts the brief agent from it. Bullets are parsed from
 * deal.brief on each composition, and whether any exist decides both the pill label and whether
 * the run is forced. A tap launches startBrief in the composition's scope, which raises the
 * starting flag, calls the service, reloads the model and then lowers the flag, or shows a toast
 * on failure.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.records.RecordBriefFormat
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** The deal's brief: its bullets, and a pill that generates it or, once there is one, recalibrates it. */
@Composable
internal fun DealBriefPane(model: DealDetailModel) {
    // Nothing is drawn until the model has a deal.
    val deal = model.deal ?: return
    val scope = rememberCoroutineScope()
    // Keyed on the model id, so opening another deal starts with the pill enabled.
    val starting = remember(model.id) { mutableStateOf(false) }
    val bullets = RecordBriefFormat.bullets(deal.brief)
    DealCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DealCardLabel("Brief")
            Spacer(Modifier.weight(1f))
            // Disabled while a run is in flight, so a second tap cannot start another; this pane
            // always passes catchUp as false.
            DealPill(modifier = Modifier.tap(enabled = !starting.value) { scope.launch { model.startBrief(false, bullets, starting) } }) {
                DealPill(starting.value, bullets)
            }
        }
        if (bullets.isEmpty()) Text("No brief yet", style = Type.secondary, modifier = Modifier.padding(top = 6.dp))
        bullets.forEach { b -> Text("• ${b.text}", style = Type.sans(14.sp, color = Palette.ink), modifier = Modifier.padding(top = 6.dp)) }
    }
}

/** Start (or recalibrate) the brief. */
internal suspend fun DealDetailModel.startBrief(catchUp: Boolean, bullets: List<RecordBriefFormat.Bullet>, starting: MutableState<Boolean>) {
    starting.value = true
    try {
        // An existing brief forces a rerun: with two bullets force is true, with none it is false.
        DealsService.runBrief(dealId = id, catchUp = catchUp, force = bullets.isNotEmpty())
        load()
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as a failed start.
        throw e
    } catch (_: Exception) {
        Toasts.error("Couldn't start the agent")
    }
    // Lowered after the reload or the toast, which enables the pill again.
    starting.value = false
}
