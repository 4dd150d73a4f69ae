/*
 * Shows a multi-select over seven fixed funding stages and writes every new selection straight
 * back into the caller-owned state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IcpCompanyEditorFundingField(funding: MutableState<List<String>>) {
    FormMulti(
        options = listOf(
            "Bootstrapped", "Seed", "Series A", "Series B", "Series C", "Growth", "Public",
        ),
        selected = funding.value,
        onChange = { funding.value = it },
    )
}
