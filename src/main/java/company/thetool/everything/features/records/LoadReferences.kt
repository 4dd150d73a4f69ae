/*
 * Loads references by delegating entirely to loadExperienceCompanies and returns Unit.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.loadReferences() { loadExperienceCompanies() }
