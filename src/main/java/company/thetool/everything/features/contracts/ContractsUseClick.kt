/*
 * Click handler that opens a template's use route, so id "7" gives "/templates/7/use".
 */
package company.thetool.everything.features.contracts

internal class ContractsUseClick(private val open: (String) -> Unit, private val id: String) :
    () -> Unit {
    override fun invoke() {
        open("/templates/$id/use")
    }
}
