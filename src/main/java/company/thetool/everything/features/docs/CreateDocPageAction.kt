/*
 * Sets the creating flag at once, then launches createDocPage on the given scope and returns
 * immediately. createDocPage clears the flag when it finishes.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CreateDocPageAction(private val scope: CoroutineScope, private val homeId: MutableState<String>, private val docs: MutableState<List<DocListing>>, private val nav: AppNav, private val failure: MutableState<String>, private val creating: MutableState<Boolean>) : () -> Any {
    override fun invoke(): Any {
        // The home id is read before launching, so the coroutine uses the value current at
        // invocation.
        val home = homeId.value
        creating.value = true
        scope.launch {
            createDocPage(home, nav, homeId, docs, failure, creating)
        }
        return Unit
    }
}
