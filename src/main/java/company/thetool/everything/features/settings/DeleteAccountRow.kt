/*
 * Draws a settings row whose press handler sets the caller-owned deleting flag to true, then a
 * DeleteAccountCard whose visibility reads that same flag and whose dismiss callback sets it back
 * to false. The row and the card therefore share one MutableState, and the caller decides its
 * lifetime.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.features.account.DeleteAccountCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import company.thetool.everything.ui.kit.Type

/** "Delete account" row; tapping it sets [deleting]. */
class DeleteAccountRow(
    private val deleting: MutableState<Boolean>,
) {
    /**
     * As a ColumnScope extension, Content can only be called inside a Column, where the row and
     * card stack vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        // settingsPress comes before both paddings, so its area spans the full width and the 48.dp
        // minimum height, padding included.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .settingsPress { deleting.value = true }
                .padding(horizontal = 16.dp)
                .padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and label share the 15 size and Palette.danger color so they read as one
            // control.
            IconView(Icon.trash, size = 15.dp, tint = Palette.danger)
            Text(
                "Delete account",
                style = Type.sans(size = 15.sp, weight = FontWeight.Medium, color = Palette.danger),
            )
        }
        // The confirm card rises over the page while [deleting] is set; dismissing clears it.
        DeleteAccountCard(visible = deleting.value, onDismiss = { deleting.value = false })
    }
}
