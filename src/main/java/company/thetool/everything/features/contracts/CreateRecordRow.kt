/*
 * Draws a full-width tappable row that offers to create a new record of the given kind. Tapping it
 * plays a light haptic, copies the current search text into newName and sets creating to true.
 * Whatever observes those states can then start creating a record that is prefilled with what the
 * user typed.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
private fun CreateRecordRow(search: MutableState<String>,
                            newName: MutableState<String>,
                            creating: MutableState<Boolean>,
                            kind: CRecordKind) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tap(pressScale = 1f) {
                // The steps run in this order so that newName already holds the typed text when
                // creating turns true; for example, a search of "Acme" sets newName to "Acme"
                // before creation starts.
                Haptic.light()
                newName.value = search.value
                creating.value = true
            }
            .padding(horizontal = Metrics.gutter, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconView(Icon.plus, size = 16.dp)
        // Only Person shows the contact label, and every other kind falls through to the company
        // label.
        Text(
            text = if (kind == CRecordKind.Person) "Create new contact" else "Create new company",
            style = Type.sans(size = 15.sp, weight = FontWeight.Medium, color = Palette.ink),
        )
    }
}
