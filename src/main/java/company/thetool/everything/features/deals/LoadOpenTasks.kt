package company.thetool.everything.features.deals

/** Open task count for the deal. */
internal suspend fun loadOpenTasks(model: DealDetailModel): Int = DealsService.openTasks(model.id)
