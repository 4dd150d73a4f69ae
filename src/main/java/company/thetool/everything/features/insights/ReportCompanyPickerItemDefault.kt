/*
 * Function object returning null for every input.
 */
package company.thetool.everything.features.insights

object ReportCompanyPickerItemDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
