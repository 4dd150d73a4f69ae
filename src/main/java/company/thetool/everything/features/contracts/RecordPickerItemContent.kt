/*
 * Renders one row of a lazy record picker for a person or a company, chosen by kind. The row reads
 * its record from items at index and shows an image beside the name and an optional subtitle. When
 * requireEmail is set and the record lacks an e-mail, the row is dimmed to 0.4 alpha and its tap
 * is disabled. Otherwise a tap runs the handler built from onPick, the record and onDismiss.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
internal fun LazyItemScope.RecordPickerItemContent(
    items: List<CPickedRecord>,
    requireEmail: Boolean,
    onPick: (CPickedRecord) -> Unit,
    onDismiss: () -> Unit,
    kind: CRecordKind,
    index: Int,
) {
    // index must lie within items, or this lookup throws IndexOutOfBoundsException.
    val record = items[index]
    // Records without an e-mail are shown dimmed and can't be picked when one is required
    val noEmail = requireEmail && record.email.isNullOrEmpty()
    // The tap handler sits before padding in the modifier chain, so the padded area also responds
    // to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (noEmail) 0.4f else 1f)
            .tap(enabled = !noEmail, pressedScale = 1f, onTap = PickRecordAndDismiss(onPick, record, onDismiss))
            .padding(horizontal = Metrics.gutter, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every kind other than Person falls through to the company logo.
        if (kind == CRecordKind.Person) {
            Avatar(name = record.name, imageUrl = record.imageUrl, size = 34.dp)
        } else {
            CompanyLogo(name = record.name, domain = record.domain, size = 34.dp)
        }
        // weight(1f) gives the text column the width left after the 34 dp image and the 12 dp gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(record.name, maxLines = 1, style = Type.sans(16.sp, color = Palette.ink))
            // A null or blank subtitle, such as "  ", adds no second line, so the row shows only
            // the name.
            record.subtitle?.takeIf { it.isNotBlank() }?.let { sub ->
                Text(sub, maxLines = 1, style = Type.caption)
            }
        }
    }
}
