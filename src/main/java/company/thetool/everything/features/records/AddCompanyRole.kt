/*
 * Adds a role for a contact by passing the arguments on to addRole.
 */
package company.thetool.everything.features.records

suspend fun addCompanyRole(model: RecordDetailModel, role: String, contactId: String) = addRole(model, role, contactId)
