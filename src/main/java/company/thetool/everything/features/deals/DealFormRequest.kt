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
    data class Edit(val deal: DealRecord) : DealFormRequest
}
