/*
 * Lays out the company entry. Typing updates the name and clears the linked id, while the search
 * button sets the shared open flag that shows a panel holding the picker. The picker gets the same
 * three states, so its changes show here.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.Icon

/**
 * Company row: a free-text company name field next to a search button that opens an
 * anchored company picker panel.
 */
@Composable
internal fun RecordExperienceSheetCompanyRow(
  companyName: MutableState<String>,
  companyId: MutableState<String?>,
  pickerOpen: MutableState<Boolean>,
) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Weight 1f lets the field take all the width left after the button and the 8dp gap.
    RecordTextField(
      value = companyName.value,
      placeholder = "Select or type a company...",
      onChange = {
        companyName.value = it
        // free-text edit invalidates the link.
        companyId.value = null
      },
      modifier = Modifier.weight(1f),
    )

    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
      RecordRoundButton(
        icon = Icon.search,
        contentDescription = "Search companies...",
        onClick = { pickerOpen.value = true },
      )

      // Closing happens in two places: dismissing the panel clears the open flag here, and the
      // picker receives that same flag as picking.
      AnchoredPanel(
        expanded = pickerOpen.value,
        onDismiss = { pickerOpen.value = false },
        width = 280.dp,
      ) {
        RecordExperienceCompanyPicker(
          companyId = companyId,
          picking = pickerOpen,
          companyName = companyName,
        )
      }
    }
  }
}
