package company.thetool.everything.features.deals

/**
 * The deal-form modal is either creating a new deal (in an optional preselected
 * stage) or editing an existing [DealRecord].
 */
sealed interface DealFormRequest {
    /**
     * A null stage means the new deal has no preselected stage.
     */
    data class New(val stage: String?) : DealFormRequest
    /** [people] and [companies], when given, are the links the deal's page shows; otherwise the list's are used. */
    data class Edit(val deal: DealRecord, val people: List<DealPick>? = null, val companies: List<DealPick>? = null) : DealFormRequest
}
