/*
 * Wraps a fixed set of captured values as a no-argument callback. The class holds the scope, the
 * optional product row, the form field states, the saving, failure and error states, and the
 * onSaved and onDismiss callbacks. Each invoke passes all of them unchanged to
 * productsScreenLambda13.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ProductsScreenLambda13(
    private val `$scope`: CoroutineScope,
    private val `$saving`: MutableState<Any?>,
    private val `$failure`: MutableState<Any?>,
    private val `$row`: ProductRow?,
    private val `$onSaved`: () -> Unit,
    private val `$onDismiss`: () -> Unit,
    private val `$nameState`: MutableState<Any?>,
    private val `$titleState`: MutableState<Any?>,
    private val `$tierState`: MutableState<Any?>,
    private val `$tagsState`: MutableState<Any?>,
    private val `$enabledState`: MutableState<Any?>,
    private val `$errorMessage`: MutableState<Any?>
) : Function0<Unit> {
    /**
     * The state objects are passed as references, so values written into them after construction
     * are visible to productsScreenLambda13 on every call.
     */
    override operator fun invoke(): Unit = productsScreenLambda13(`$scope`, `$saving`, `$failure`, `$row`, `$onSaved`, `$onDismiss`, `$nameState`, `$titleState`, `$tierState`, `$tagsState`, `$enabledState`, `$errorMessage`)
}
