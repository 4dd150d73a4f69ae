/*
 * Draws one entry of a lazy contact list, picked from items by index: avatar, a tappable name, a
 * line of counts, channels and status, a tracked dot and an actions menu. Tapping the name first
 * closes the surrounding view through onDismiss, then asks nav to open the contact. The menu's
 * select handler is built from the row plus relationships, rowsState, trackedSet, coroutineScope
 * and path, which this class only passes along.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope

// One contact line of the activity review list: avatar, name and counts, tracked dot and actions menu.
internal class ReportActivityReviewItem(private val items: List<ReportActivityReviewSheetRow>, private val coroutineScope: CoroutineScope, private val path: String, private val onDismiss: () -> Unit, private val nav: AppNav, private val relationships: List<RelationshipSeed>, private val rowsState: MutableState<List<ReportActivityReviewSheetRow>>, private val trackedSet: Set<String>) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) = with(itemScope) {
        // index must lie within items, or the lookup throws; the caller's list size sets the valid
        // range.
        val row = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(name = row.name, imageUrl = row.imageUrl, size = 32.dp)
            // Weight 1f gives the text column the leftover width, so the dot and menu sit at the
            // row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Keyed on row too, so a slot reused for another contact opens that contact's id;
                // dismissal always runs before navigation.
                val contactClick = remember(onDismiss, nav, row) {
                    { onDismiss(); nav.openContact(row.contactId) }
                }
                Text(
                    row.name ?: "Unnamed",
                    style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                    maxLines = 1,
                    modifier = Modifier.tap(onClick = contactClick),
                )
                // A null or "none" status is dropped; otherwise underscores become spaces, so
                // "follow_up" shows as "follow up".
                val statusLabel = row.status?.takeIf { it != "none" }?.replace("_", " ")
                val channelPart = row.channels.takeIf { it.isNotEmpty() }?.joinToString(", ")
                Text(
                    buildString {
                        // Inbound 3, outbound 1, channels email and sms and status "follow_up"
                        // give "3 in · 1 out · email, sms · follow up"; empty channels or no
                        // status omit their part.
                        append("${row.inbound} in · ${row.outbound} out")
                        if (channelPart != null) append(" · $channelPart")
                        if (statusLabel != null) append(" · $statusLabel")
                    },
                    style = Type.sans(12.sp, color = Palette.secondary),
                    maxLines = 1,
                )
            }
            // Sage when tracked, otherwise ink at a quarter opacity.
            Box(
                modifier = Modifier.size(6.dp).background(
                    if (row.tracked) Palette.sage else Palette.ink.copy(alpha = 0.25f),
                    CircleShape,
                ),
            )
            // The select handler is remembered only against row, coroutineScope and path; the
            // other arguments are captured when it is built.
            GlassMenu(
                menuContent = { ReportActivityReviewMenuContent(row = row) },
                onSelect = remember(row, coroutineScope, path) { ReportActivityReviewMenuSelect(row, relationships, coroutineScope, rowsState, trackedSet, path) },
            )
        }
    }
}
