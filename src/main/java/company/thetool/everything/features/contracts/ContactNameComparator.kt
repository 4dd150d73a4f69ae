/*
 * Orders ContactInfo values by name alone, using whatever string comparator the caller supplies.
 */
package company.thetool.everything.features.contracts

internal class ContactNameComparator(
    private val comparator: Comparator<String>,
) : Comparator<ContractsListStore.ContactInfo> {
    /**
     * Two contacts with equal names compare as 0.
     */
    override fun compare(
        a: ContractsListStore.ContactInfo,
        b: ContractsListStore.ContactInfo,
    ): Int = comparator.compare(a.name, b.name)
}
