/*
 * Asks svc for the layout spec that matches this model's entity.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.loadLayoutSpec(): RecordLayoutSpec = svc.layoutSpec(entity)
