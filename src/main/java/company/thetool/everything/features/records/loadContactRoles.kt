/*
 * Fetches this record's contact role rows in sort order, through safe.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.loadContactRoles() = safe { contactRoleRows(this) }
