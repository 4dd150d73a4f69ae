/*
 * Saves email domains by passing the raw text straight to the model.
 */
package company.thetool.everything.features.records

suspend fun RecordDetailModel.saveEmailDomainsAction(domains: String) = saveEmailDomains(domains)
