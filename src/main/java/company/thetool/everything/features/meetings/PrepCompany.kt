package company.thetool.everything.features.meetings

// ── Prep tab ──────────────────────────────────────────────────────────────────

internal data class PrepCompany(val id: String, val name: String, val domain: String?, val brief: MtgBrief?)
