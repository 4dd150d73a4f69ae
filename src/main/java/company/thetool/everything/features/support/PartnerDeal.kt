package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

/** A deal under the partner: its stage, value and the person it came via. */
data class PartnerDeal(
    val id: String,
    val name: String,
    val stage: String,
    val createdAt: String,
    val value: Double,
    val via: PartnerPersonRef?,
) {
    companion object {
        /**
         * A value that reads as null becomes 0.0, so every deal carries a number for totals and
         * formatting.
         */
        fun from(j: SJ) = PartnerDeal(
            j.get("id").idOr(), j.get("name").str, j.get("stage").str,
            j.get("created_at").str, j.get("value").double ?: 0.0,
            PartnerPersonRef.from(j.get("via")),
        )
    }
}
