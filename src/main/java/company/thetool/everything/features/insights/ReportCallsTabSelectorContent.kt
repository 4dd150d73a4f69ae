/*
 * Builds the calls tab header row: a label for the view mode, a mode picker, and a company filter
 * label shown only when companies exist. All three states arrive as MutableState and are read and
 * written through the callsViewMode, setCallsViewMode, callCompanies and setPickingCompany
 * helpers; tapping the filter only sets pickingCompany to true.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

internal class ReportCallsTabSelectorContent(
    private val viewMode: MutableState<String>,
    private val companies: MutableState<List<J>>,
    private val pickingCompany: MutableState<Boolean>,
    private val selected: J?,
) {
    @Composable
    operator fun invoke() {
        
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val mode = callsViewMode(viewMode)
        // Any mode other than dials or people is labelled Companies.
        val label = if (mode == "dials") {
            "Dials"
        } else {
            if (mode == "people") {
                "People"
            } else {
                "Companies"
            }
        }
        // weight(1f) makes the label fill the free width, pushing the picker and filter to the
        // row's end.
        Text(text = label, modifier = Modifier.weight(1f), style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
        val list = listOf(
            PickerOption("dials", "Dials"),
            PickerOption("people", "People"),
            PickerOption("companies", "Companies"),
        )
        // The chosen option key is stored via setCallsViewMode, so these keys must match the
        // strings compared above.
        InsightPickerLabel(list, callsViewMode(viewMode), null, null, "view", false) { it ->
            setCallsViewMode(viewMode, it)
        }
        if (callCompanies(companies).isNotEmpty()) {
            Box(
                modifier = Modifier.tap(onTap = { setPickingCompany(pickingCompany, true) }),
                contentAlignment = Alignment.TopStart,
            ) {
                // A null selection means no filter, shown as All companies.
                val text = selected?.get("name")?.getText() ?: "All companies"
                InsightMenuLabel(text, null, null, {
                    if (selected != null) {
                        // The selected entry's logo comes from its name, domain and logo_url;
                        // without a selection a generic companies icon is shown.
                        InsightCompanyLogo(selected.get("name").getText(), selected.get("domain").getText(), selected.get("logo_url").getText(), 16.dp)
                    } else {
                        IconView(Icon.navCompanies, 13.dp, null, Palette.secondary)
                    }
                }, false, false, false)
            }
        }
    }
    }
}
