/*
 * Renders one picker row, looked up by index in a shared list, with an Avatar for contacts and a
 * company logo for any other kind; tapping gives selection haptic feedback, reports the pick, then
 * dismisses the sheet.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Haptic

/** A single contact/company row in the picker, with the kind-appropriate leading icon. */
internal class SupportPickItem(
    private val rows: List<SupportPick>,
    private val onPick: (SupportPick) -> Unit,
    private val onDismiss: () -> Unit,
    private val kind: SupportPickKind,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must lie within rows, or the lookup throws.
        val r = rows[index]
        PickRow(
            title = r.name,
            leadingIcon = {
                if (kind == SupportPickKind.Contact) Avatar(r.name, r.imageUrl, 30.dp)
                else SupportCompanyLogo(r.name, r.domain, r.logoUrl, 30.dp)
            },
        ) {
            Haptic.selection(); onPick(r); onDismiss()
        }
    }
}
