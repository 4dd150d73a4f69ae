/*
 * Wraps captured values as a no-argument callback. The class holds the scope, the saving state, an
 * optional id, a name, an SJ payload, the onSaved and onDismiss callbacks, and the form field
 * states. Each invoke forwards them all unchanged to productsScreenLambda18.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ
import kotlinx.coroutines.CoroutineScope

internal class ProductsScreenLambda18(
    private val `$scope`: CoroutineScope,
    private val `$saving`: MutableState<Any?>,
    private val `$id`: String?,
    private val `$name`: String,
    private val `$payload`: SJ,
    private val `$onSaved`: () -> Unit,
    private val `$onDismiss`: () -> Unit,
    private val `$nameState`: MutableState<Any?>,
    private val `$titleState`: MutableState<Any?>,
    private val `$tierState`: MutableState<Any?>,
    private val `$tagsState`: MutableState<Any?>,
    private val `$enabledState`: MutableState<Any?>
) : Function0<Unit> {
    /**
     * The id, name and payload are fixed at construction. The state objects are shared references,
     * so later writes to them reach productsScreenLambda18.
     */
    override operator fun invoke(): Unit = productsScreenLambda18(`$scope`, `$saving`, `$id`, `$name`, `$payload`, `$onSaved`, `$onDismiss`, `$nameState`, `$titleState`, `$tierState`, `$tagsState`, `$enabledState`)
}
