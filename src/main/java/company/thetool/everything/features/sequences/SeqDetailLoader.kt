/*
 * A suspending callable that runs the detail model's load, so it must be called from a coroutine.
 */
package company.thetool.everything.features.sequences

internal class SeqDetailLoader(private val model: SeqDetailModel) {
    suspend operator fun invoke() {
        model.load()
    }
}
