/*
 * Calls setTarget for the company with tf and a null last argument.
 */
package company.thetool.everything.features.records

suspend fun setTargetFromInput(tf: String, companyId: String, onChange: () -> Unit) {
    setTarget(companyId, onChange, tf, null)
}
