/*
 * Fetches record options from the model's service for the model's entity.
 */
package company.thetool.everything.features.records

class ChromeSources(private val model: RecordDetailModel) {
    suspend fun run(): List<RecordOption> = model.svc.sources(model.entity)
}
