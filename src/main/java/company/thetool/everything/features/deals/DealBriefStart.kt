package company.thetool.everything.features.deals

import androidx.compose.runtime.MutableState

import company.thetool.everything.features.records.RecordBriefFormat
import company.thetool.everything.ui.kit.Toasts

/** Start (or recalibrate) the brief. */
private suspend fun DealDetailModel.startBrief(catchUp: Boolean, bullets: List<RecordBriefFormat.Bullet>, starting: MutableState<Boolean>) {
    starting.value = true
    try {
        // Non-empty bullets mean a brief already exists, so the run recalibrates rather than
        // generating one.
        DealsService.runBrief(dealId = id, catchUp = catchUp, force = bullets.isNotEmpty())
        load()
    } catch (_: Exception) {
        Toasts.error("Couldn't start the agent")
    }
    // Runs after both success and failure, so starting never stays true.
    starting.value = false
}
