/*
 * Suspends until the given model's enrich call finishes, adding no other work.
 */
package company.thetool.everything.features.records

internal suspend fun recordEnrichAction(model: RecordDetailModel) { model.enrich() }
