/*
 * Builds compact rows for the customer detail screen. TicketsCard reads the customer's ticket list
 * from CustomerDetailData and shows either an empty-state button or one tappable row per ticket,
 * each opening that ticket through the navigator from localNav. Creating a ticket always goes back
 * to the caller through onNew.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.Avatar
import kotlin.collections.listOfNotNull
import kotlin.collections.joinToString

// Parts of the customer detail screen: a small labelled info row,
// and the tickets card with its list of ticket rows.
@Composable
internal fun Info(icon: Icon, s: String, content: @Composable () -> Unit) = Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
  IconView(icon, 14.dp, tint = Palette.secondary)
  // The fixed 64dp label width keeps the content of stacked Info rows starting at the same x
  // position.
  Text(s, Modifier.width(64.dp), style = Type.sans(14.sp, color = Palette.secondary))
  content()
}

@Composable
internal fun TicketsCard(data: CustomerDetailData, onNew: () -> Unit) {
  val nav = localNav.current
  // The header action appears only when tickets exist, because the empty state below already
  // offers its own create button wired to onNew.
  SupportSection("Tickets", data.tickets.size, action = if (data.tickets.isEmpty()) null else SupportCardAction("New ticket", Icon.plus, onNew)) {
    if (data.tickets.isEmpty()) {
      SupportDashedButton("Create a ticket", onClick = { onNew() })
    } else {
      // Tapping a row opens "/tickets/" plus the ticket id, so id 42 opens "/tickets/42".
      data.tickets.forEach { t ->
        Row(Modifier.fillMaxWidth().tap { nav.open("/tickets/" + t.id) }.padding(vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
          // A ticket with no requester shows its source badge instead of an avatar, at the same
          // 28dp size so rows line up.
          when (val requester = t.requester) {
            null -> TicketSourceBadge(t.source, size = 28.dp)
            else -> Avatar(requester.display, requester.imageUrl, size = 28.dp)
          }
          // Weight 1f gives this column the leftover width, so the stage pill stays at the row's
          // end and long subjects get ellipsized.
          Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(t.subject, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The who-part falls back from requester name to email to company name, and
            // listOfNotNull drops it when all three are null, leaving only the time; the time uses
            // last activity, else creation.
            Text(listOfNotNull(t.requester?.name ?: t.requester?.email ?: t.company?.name, SupportFormat.relative(t.lastActivityAt ?: t.createdAt)).joinToString(" · "), maxLines = 1, style = Type.sans(12.sp, color = Palette.secondary))
          }
          TicketStagePill(TicketsStore.stage(t.stage), t.stage)
        }
      }
    }
  }
}
