/*
 * Renders the campaign-details section of a review card from the shared form map plus a
 * sample-message count given by the caller. A use-case code shows as its label when found in
 * useCases, otherwise raw.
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

internal class CampaignDetailsCardContent(
    private val useCases: List<Pair<String, String>>,
    private val valid: Int,
    private val formValues: SnapshotStateMap<String, String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Campaign details",
                style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink),
            )
            val useCase = useCases.firstOrNull { it.first == v(formValues, "useCase") }
            ReviewRow("Use case", useCase?.second ?: v(formValues, "useCase"))
            // The word is pluralised by count: valid = 1 gives "1 sample", while 0 or 3 give "0
            // samples" or "3 samples".
            ReviewRow("Messages", "$valid sample${if (valid == 1) "" else "s"}")
            if (v(formValues, "optIn").isNotEmpty()) {
                // "..." is appended only past 100 characters: a 150-character opt-in shows its
                // first 100 plus "...", and a 100-character one shows unchanged.
                ReviewRow("Opt-in", v(formValues, "optIn").take(100) + if (v(formValues, "optIn").length > 100) "..." else "")
            }
        }
    }
}
