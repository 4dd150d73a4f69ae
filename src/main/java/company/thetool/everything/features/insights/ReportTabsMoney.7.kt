package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── GOOGLE ADS — pause/resume a campaign ──
//
// Posts the new status, then drops the cached report and reloads it for the selected days.
internal fun reportAdsTabSetStatus(
    scope: CoroutineScope, applying: MutableState<String?>,
    load: InsightLoad, days: Pair<String, String>,
    pendingResume: MutableState<J?>, j: J, next: String,
) {
    // Without a campaign ID nothing is posted and applying is left unchanged.
    val id = j["campaignId"].text ?: return
    applying.value = id
    scope.launch {
        try {
            InsightService.post(
                "/api/google-ads/campaign-status",
                mapOf("campaignId" to id, "status" to next, "campaignName" to j["campaignName"].str),
            )
            Haptic.success()
            // Any status other than "ENABLED" is announced as paused.
            Toasts.show(Toast("${if (next == "ENABLED") "Resumed" else "Paused"} ${j["campaignName"].str}", Icon.check))
            // The cached report is dropped before the forced reload for the selected days.
            InsightCache.invalidate("/api/google-ads/report")
            load.load("/api/google-ads/report?since=${days.first}&until=${days.second}", force = true)
        } catch (e: Exception) { Toasts.error(e.message ?: "Couldn't change that campaign") }
        // Reached after success or a caught failure, so the busy ID and any pending resume are
        // cleared either way.
        applying.value = null; pendingResume.value = null
    }
}

private fun reportAdsTabOnEnable(j: J, scope: CoroutineScope, applying: MutableState<String?>, load: InsightLoad, days: Pair<String, String>, pendingResume: MutableState<J?>) {
    reportAdsTabSetStatus(scope, applying, load, days, pendingResume, j, "ENABLED")
}
