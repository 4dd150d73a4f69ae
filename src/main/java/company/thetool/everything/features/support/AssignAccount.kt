/*
 * Assigns the pick's account to the partner; any exception becomes a failure toast instead.
 */
package company.thetool.everything.features.support

import company.thetool.everything.ui.kit.Haptic

internal suspend fun assignAccountAndNotify(pick: SupportPick, partner: PartnerInfo, onChanged: () -> Unit) {
    try {
        SupportService.assignAccount(pick.id, partner.id)
        Haptic.success()
        // This runs only after assignment succeeds, so the caller can refresh.
        onChanged()
    } catch (_: Exception) {
        SupportToasts.show("Failed to assign account")
    }
}
