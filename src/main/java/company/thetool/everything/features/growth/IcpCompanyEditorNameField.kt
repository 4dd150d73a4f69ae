/*
 * Binds the profile name state to a FormText input and replaces the value on each edit.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IcpCompanyEditorNameField(name: MutableState<String>) {
    FormText("e.g. Mid-market SaaS", name.value) { name.value = it }
}
