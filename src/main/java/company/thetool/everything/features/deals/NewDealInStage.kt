/*
 * Callback that starts a new deal, passing the stage's value string to onNew.
 */
package company.thetool.everything.features.deals

internal class NewDealInStage(
    private val onNew: (String) -> Unit,
    private val stage: DealStage,
) : () -> Unit {
    override fun invoke() {
        onNew(stage.value)
    }
}
