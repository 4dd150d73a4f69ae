/*
 * Returns svc.personas() unchanged; the model adds no parameters or processing.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.loadPersonas() = svc.personas()
