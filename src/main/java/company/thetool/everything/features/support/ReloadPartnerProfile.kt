/*
 * Reloads a partner profile by handing the id and all three states straight to
 * partnerProfileScreenLoad.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.MutableState

private suspend fun reloadPartnerProfile(
    id: String,
    data: MutableState<PartnerProfileData>,
    failure: MutableState<String>,
    tab: MutableState<String>,
) {
    partnerProfileScreenLoad(id, data, failure, tab)
}
