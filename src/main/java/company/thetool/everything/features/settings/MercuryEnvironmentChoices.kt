/*
 * Two chips pick the Mercury environment; a chip shows as selected only when environment equals
 * its value, so any other string selects neither.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable

@Composable
internal fun MercuryEnvironmentChoices(environment: String, onEnvironment: (String) -> Unit) {
    ChoiceChip("Production", selected = environment == "production", onClick = { onEnvironment("production") })
    ChoiceChip("Sandbox (test data)", selected = environment == "sandbox", onClick = { onEnvironment("sandbox") })
}
