/*
 * Orders CompanyInfo values by name alone, using whatever string comparator the caller supplies.
 */
package company.thetool.everything.features.contracts

internal class CompanyNameComparator(
    private val comparator: Comparator<String>,
) : Comparator<ContractsListStore.CompanyInfo> {
    /**
     * Two companies with equal names compare as 0.
     */
    override fun compare(
        a: ContractsListStore.CompanyInfo,
        b: ContractsListStore.CompanyInfo,
    ): Int = comparator.compare(a.name, b.name)
}
