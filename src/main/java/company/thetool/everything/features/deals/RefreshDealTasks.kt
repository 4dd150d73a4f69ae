package company.thetool.everything.features.deals

/** Refreshes the deal's tasks. */
internal suspend fun refreshDealTasks(model: DealDetailModel) {
    // Delegates entirely to the model; this function adds nothing else.
    model.refreshTasks()
}
