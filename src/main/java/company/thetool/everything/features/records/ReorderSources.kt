/*
 * Reorders the Source options to match the given id list.
 */
package company.thetool.everything.features.records

internal suspend fun reorderSources(model: RecordDetailModel, ids: List<String>) = model.reorder(RecordOptionKind.Source, ids)
