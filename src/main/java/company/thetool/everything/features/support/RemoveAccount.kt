/*
 * Unassigns an account by passing a null partner. Success triggers the haptic and the callback,
 * and failure shows a toast.
 */
package company.thetool.everything.features.support

import company.thetool.everything.ui.kit.Haptic

internal suspend fun removeAccountAndNotify(a: PartnerAccount, onChanged: () -> Unit) {
    try {
        SupportService.assignAccount(a.id, null)
        Haptic.success()
        onChanged()
    } catch (_: Exception) {
        SupportToasts.show("Failed to remove account")
    }
}
