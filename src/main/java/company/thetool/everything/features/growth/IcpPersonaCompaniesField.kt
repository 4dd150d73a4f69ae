/*
 * Shows a multi-select of companies that keeps the picked company ids in a list state owned by the
 * caller. Each option is shown by that company's name.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import company.thetool.everything.features.settings.SJ

internal class IcpPersonaCompaniesField(
    private val companies: List<SJ>,
    private val linkedDelegate: MutableState<List<String>>
) {
    @Composable
    operator fun invoke() {
        // Company ids are the options, company names their labels
        val companyPickerOptions = companies.map { it.get("id").getStr() }
        var linked by linkedDelegate
        // Built from the same list as the options, so every option id has a label. If two
        // companies share an id, the later name wins and that id appears twice among the options.
        val companyNames = companies.associate { it.get("id").getStr() to it.get("name").getStr() }
        FormMulti(companyPickerOptions, linked, companyNames) {
            linked = it
        }
    }
}
