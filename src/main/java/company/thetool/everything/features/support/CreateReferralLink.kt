/*
 * Creates a partner's referral link through the support service, calling onChanged only on success
 * and showing a toast on any exception.
 */
package company.thetool.everything.features.support

internal suspend fun createReferralLink(partner: PartnerInfo, onChanged: () -> Unit) {
    try {
        // A company's id goes in the first argument and any other partner's id in the second; the
        // unused argument is null.
        SupportService.setPartner(partner.id.takeIf { partner.isCompany }, partner.id.takeUnless { partner.isCompany }, createLink = true)
        onChanged()
    } catch (e: Exception) {
        SupportToasts.show("Failed to create link")
    }
}
