/*
 * Text input for the persona name that keeps untrimmed text in the caller's state; saveIcpPersona
 * trims it.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IcpPersonaNameField(name: MutableState<String>) {
    FormText(
        placeholder = "e.g. VP Sales",
        value = name.value,
        onValueChange = { name.value = it },
    )
}
