/*
 * Renders the business-information section of a review card, turning each field of the shared form
 * map into a ReviewRow. Because the map is a snapshot state map, edits to it recompose these rows.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class BusinessInfoCardContent(
    private val businessTypes: List<Pair<String, String>>,
    private val industries: List<Pair<String, String>>,
    private val formValues: SnapshotStateMap<String, String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Business information",
                style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink),
            )
            ReviewRow("Company", v(formValues, "businessName"))
            // Each pair holds a code and then its label; a type code with no matching pair is
            // shown raw rather than dropped.
            val bt = businessTypes.firstOrNull { it.first == v(formValues, "businessType") }
            ReviewRow("Type", bt?.second ?: v(formValues, "businessType"))
            // An empty EIN leaves the row out instead of showing a blank value.
            if (v(formValues, "businessEin").isNotEmpty()) {
                ReviewRow("EIN", v(formValues, "businessEin"))
            }
            // Unlike the type, an industry code with no matching pair produces no row at all.
            industries.firstOrNull { it.first == v(formValues, "businessIndustry") }?.let {
                ReviewRow("Industry", it.second)
            }
            ReviewRow("Contact", v(formValues, "contactEmail"))
        }
    }
}
