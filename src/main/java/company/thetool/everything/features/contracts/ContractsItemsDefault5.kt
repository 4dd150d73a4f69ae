/*
 * Function object that always returns null, whatever item it receives.
 */
package company.thetool.everything.features.contracts

data object ContractsItemsDefault5 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
