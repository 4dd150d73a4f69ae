/*
 * Lazy list placeholder for a framework kind with no entries: a centered column holding an icon, a
 * heading and a short blurb. The fixed label supplies the heading, while the mutable kind state
 * picks the blurb. Because the state is read during composition, a change of kind updates the
 * blurb on the next recomposition without rebuilding the item.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class FrameworkKindEmptyItem(
    private val kindLabel: String,
    private val kind: MutableState<String>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp, vertical = 50.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconView(Icon.navFrameworks, 26.dp, color = Palette.ink.copy(alpha = 0.45f))
            // The label is lowercased to fit the sentence, so a label of "Active" reads "No active
            // frameworks yet".
            Text(
                "No ${kindLabel.lowercase()} frameworks yet",
                style = Type.sans(15.sp, FontWeight.Medium, Palette.ink),
            )
            // The blurb is looked up by the current kind; when the lookup gives null, orEmpty
            // turns it into an empty string, so the line still renders but is blank.
            Text(
                frameworkBlurbs[kind.value].orEmpty(),
                textAlign = TextAlign.Center,
                style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)),
            )
        }
    }
}
