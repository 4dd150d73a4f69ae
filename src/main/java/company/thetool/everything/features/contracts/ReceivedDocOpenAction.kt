/*
 * Wraps a received document as a no-argument callback that opens it by its id.
 */
package company.thetool.everything.features.contracts

internal class ReceivedDocOpenAction(
    private val open: Function1<in String, Unit>,
    private val doc: ContractsListStore.Received
) : Function0<Unit> {
    override fun invoke() {
        this.open.invoke(this.doc.id);
    }
}
