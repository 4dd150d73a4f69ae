/*
 * Referral click and signup counts, plus recent signups stored as (email, at) pairs.
 */
package company.thetool.everything.features.support

data class PartnerReferrals(
    val clicks: Int,
    val signups: Int,
    val recentSignups: List<Pair<String?, String?>>,
)
