/*
 * Passes the company id to loadStripe as a one-element list, or as an empty list when the id is
 * null.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.loadStripeFor(companyId: String?) { loadStripe(listOfNotNull(companyId)) }
