/*
 * Runs loadLinkedInStatus as a step that returns Unit, discarding any result.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.loadLinkedInStatusStep() { loadLinkedInStatus() }
