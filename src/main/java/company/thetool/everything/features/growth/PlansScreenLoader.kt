/*
 * A suspend callback that runs load on the shared plans data state each time it is invoked.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

internal class PlansScreenLoader(
    private val data: MutableState<PlansData>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        load(data)
    }
}
