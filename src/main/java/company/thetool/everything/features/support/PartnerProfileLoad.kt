/*
 * Forwards straight to loadPartnerProfile, passing along the profile, failure and tab states
 * unchanged.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.MutableState

internal suspend fun fetchPartnerProfile(
    id: String,
    data: MutableState<PartnerProfileData?>,
    failure: MutableState<String?>,
    tab: MutableState<String>,
) { loadPartnerProfile(id, data, failure, tab) }
