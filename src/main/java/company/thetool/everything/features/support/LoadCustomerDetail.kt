package company.thetool.everything.features.support

import androidx.compose.runtime.MutableState

// Task that loads the customer's detail into the given states.
internal fun loadCustomerDetailTask(
    id: String,
    data: MutableState<CustomerDetailData?>,
    failure: MutableState<String?>,
    currency: MutableState<String>,
): suspend () -> Unit = {
    loadCustomerDetail(id, data, failure, currency)
}
