package company.thetool.everything.features.records

/**
 * Wrapped in safe, like the other loaders here, so the result may be null.
 */
private suspend fun RecordDetailModel.loadContactRoles() = safe { contactRoleRows(this) }
