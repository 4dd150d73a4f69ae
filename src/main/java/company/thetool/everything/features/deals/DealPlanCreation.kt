package company.thetool.everything.features.deals

import androidx.compose.runtime.MutableState
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Haptic

/**
 * Creates a plan for this deal and opens it.
 *
 * @param model The model supplying the id.
 * @param creating The create busy flag.
 * @param nav Navigation, used to open the new plan.
 */
internal suspend fun createDealPlan(
    model: DealDetailModel,
    creating: MutableState<Boolean>,
    nav: AppNav
) {
    creating.value = true
    try {
        // A null id skips the haptic and navigation, and shows no toast.
        DealsService.createPlan(model.id)?.let { id ->
            Haptic.success()
            nav.open("/plans/$id")
        }
    } catch (error: Exception) {
        dealToastFailure(error, "Couldn't create the plan")
    }
    // Runs after success, a null id, or a caught exception.
    creating.value = false
}
