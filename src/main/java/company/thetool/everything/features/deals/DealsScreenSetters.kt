package company.thetool.everything.features.deals

import androidx.compose.runtime.MutableState

// Stores the form request that the deals screen should open next.
internal fun setFormRequest(state: MutableState<DealFormRequest?>, request: DealFormRequest?) {
    // Passing null clears any pending request; composables reading this state recompose.
    state.value = request
}

// Stores the deal whose actions sheet the deals screen should show.
internal fun setSelectedDeal(state: MutableState<DealRecord?>, record: DealRecord?) {
    // Null clears the selection, so no actions sheet is shown.
    state.value = record
}
