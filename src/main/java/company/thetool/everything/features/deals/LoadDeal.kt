package company.thetool.everything.features.deals

/** Loads the deal. */
internal suspend fun loadDeal(model: DealDetailModel) {
    // Delegates entirely to the model; this function adds nothing else.
    model.load()
}
