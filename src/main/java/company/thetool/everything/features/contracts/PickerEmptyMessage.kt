/*
 * Centered, full-width message that serves as the picker's empty state, with its wording chosen by
 * record kind.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Type

@Composable
internal fun PickerEmptyMessage(kind: CRecordKind) {
    // Only Person gets the contacts wording, and any other kind falls back to the companies
    // wording.
    Text(
        text = if (kind == CRecordKind.Person) "No contacts found" else "No companies found",
        style = Type.secondary,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 20.dp),
    )
}
