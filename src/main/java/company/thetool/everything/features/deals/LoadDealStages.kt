package company.thetool.everything.features.deals

/** Fetches the stages of the deal's pipeline, or null if the request fails. */
internal suspend fun loadDealStages(data: DealDetailData): List<DealStage>? =
    runCatching { DealsService.stages(data.deal.pipelineId) }.getOrNull()
