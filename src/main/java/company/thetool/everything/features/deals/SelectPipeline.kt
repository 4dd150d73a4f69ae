/*
 * Hands the given pipeline id to the deals store to load its stages.
 */
package company.thetool.everything.features.deals

internal suspend fun selectPipeline(pipelineId: String) {
    DealsStore.loadStages(pipelineId)
}
