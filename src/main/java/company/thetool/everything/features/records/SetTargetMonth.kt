/*
 * Calls setTarget for the company with "month" and the given value.
 */
package company.thetool.everything.features.records

suspend fun setTargetMonth(value: Int, companyId: String, onChange: () -> Unit) {
    setTarget(companyId, onChange, "month", value)
}
