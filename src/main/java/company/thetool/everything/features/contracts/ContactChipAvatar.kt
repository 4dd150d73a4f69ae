/*
 * Shows a contact record's avatar at 18 dp from its name and image URL.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Avatar

internal class ContactChipAvatar(private val record: CPickedRecord) {
    @Composable
    operator fun invoke() {
        Avatar(record.name, record.imageUrl, 18.dp)
    }
}
