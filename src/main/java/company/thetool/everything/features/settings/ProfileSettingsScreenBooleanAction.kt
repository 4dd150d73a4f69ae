/*
 * Wraps a boolean change as a one-argument function object that captures a selection, key, scope,
 * two states and provider, and passes them with the new value to onBooleanChanged.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ProfileSettingsScreenBooleanAction(
    private val selection: MutableState<*>,
    private val key: String,
    private val scope: CoroutineScope,
    private val first: MutableState<*>,
    private val second: MutableState<*>,
    private val provider: String
) : (Boolean) -> Any {
    /**
     * The received value is the only argument not captured at construction.
     */
    override operator fun invoke(value: Boolean): Any =
        onBooleanChanged(
            selection = selection,
            key = key,
            scope = scope,
            first = first,
            second = second,
            provider = provider,
            value = value
        )
}
