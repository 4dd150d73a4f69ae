/*
 * Wraps a button click as a function object that captures a scope, key, provider, account id and
 * four states, forwarding them all to onButtonClicked each time it is invoked.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ProfileSettingsScreenAction(
    private val scope: CoroutineScope,
    private val key: String,
    private val first: MutableState<*>,
    private val provider: String,
    private val accountId: String,
    private val second: MutableState<*>,
    private val third: MutableState<*>,
    private val fourth: MutableState<*>
) : () -> Any {
    /**
     * Returns whatever onButtonClicked returns, typed as Any; named arguments keep each captured
     * value bound to its parameter.
     */
    override operator fun invoke(): Any =
        onButtonClicked(
            scope = scope,
            key = key,
            first = first,
            provider = provider,
            accountId = accountId,
            second = second,
            third = third,
            fourth = fourth
        )
}
