/*
 * Renders the users settings body from a UsersStore: a toolbar with invite buttons, then a
 * placeholder skeleton or a card of the store's visible rows. Each row goes through one of three
 * branches. Admins and owners get resend and cancel swipe actions on pending invites, and those
 * actions launch suspend calls in the given scope. Admins and owners get a remove swipe on
 * removable members, which only writes the row into the removing state. Every other row is drawn
 * plainly. All swipe rows share swipeOpen and pass their row key as id.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelTrail
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.webCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the users settings section: the toolbar, a loading skeleton until
// the team is loaded, then a card of divider-separated member rows with swipe
// actions for pending invites and removable members.
@Composable
fun ColumnScope.UsersSettingsBody(
  store: UsersStore,
  nav: AppNav,
  inviteOpen: MutableState<Boolean>,
  swipeOpen: MutableState<String?>,
  scope: CoroutineScope,
  openMember: MutableState<String?>,
  removing: MutableState<UsersRow?>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    UsersToolbar(store) { UsersInviteButtons(store, nav, inviteOpen) }
    // The skeleton stays until teamLoaded turns true. It draws four avatar-and-toggle rows with
    // dividers, matching the shape of the real member rows.
    if (!store.teamLoaded) {
      Box(
        Modifier.webCard(0.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        SkelRows(
          rows = 4,
          lead = SkelLead.Avatar(36.dp),
          topRatio = 2,
          trailKind = SkelTrail.Toggle,
          dividers = true,
          gap = 10.dp,
          padding = 16.dp,
        )
      }
    } else {
      // visibleRows is read once, so the empty check and the loop work on the same list.
      val rows = store.visibleRows
      Column(
        Modifier.webCard(0.dp).clip(ContinuousShape(20.dp)),
        verticalArrangement = Arrangement.Top,
      ) {
        // With no rows the loop draws nothing, so this message is the only content in the card.
        if (rows.isEmpty()) {
          Text(
            "No matching members",
            Modifier.fillMaxWidth().padding(vertical = 28.dp),
            textAlign = TextAlign.Center,
            style = Type.sans(size = 12.sp, color = Palette.secondary),
          )
        }
        // A divider goes before every row except the first, so three rows get two dividers.
        rows.forEachIndexed { i, row ->
          if (i > 0) SettingsDivider(0.dp)
          // Keying by row.key ties each row's remembered menu flag and lambdas to that row rather
          // than its position when the list is filtered or reordered.
          key(row.key) {
            // Admins and owners may remove any member except the owner and themselves.
            val swipeable = store.isAdminOrOwner() && !row.isInvite &&
              row.role != "owner" && !row.isSelf
            val menu = remember { mutableStateOf(false) }
            val content: @Composable () -> Unit = {
              UsersRowMenuContent(swipeable, row, store, menu, openMember, scope, nav, removing)
            }
            // Invites never count as swipeable, so this branch is their only path to swipe
            // actions. For non-admins, invites fall through to plain content.
            if (row.isInvite && store.isAdminOrOwner()) {
              // The lambda is remembered per row and scope and rebuilt when either changes. A null
              // invitationId makes the tap do nothing.
              val resend: () -> Unit = remember(row, scope) {
                {
                  row.invitationId?.let { id -> scope.launch { resendInviteAction(store, id) } }
                }
              }
              val cancel: () -> Unit = remember(row, scope) {
                {
                  row.invitationId?.let { id -> scope.launch { cancelInviteAction(store, id) } }
                }
              }
              SwipeRow(
                id = row.key,
                openId = swipeOpen,
                leading = SwipeAction(Icon.sendMail, "Resend", Palette.accent, perform = resend),
                trailing = SwipeAction(
                  Icon.x,
                  "Cancel",
                  Palette.danger,
                  destructive = true,
                  perform = cancel,
                ),
                content = { content() },
              )
            } else if (swipeable) {
              // Removal is not performed here. The row is only placed in removing for the caller
              // to act on.
              val remove: () -> Unit = remember(row) { { removing.value = row } }
              SwipeRow(
                id = row.key,
                openId = swipeOpen,
                trailing = SwipeAction(
                  Icon.trash,
                  "Remove",
                  Palette.danger,
                  destructive = true,
                  perform = remove,
                ),
                content = { content() },
              )
            } else {
              // Rows with no permitted action render their content without any swipe wrapper.
              content()
            }
          }
        }
      }
    }
  }
}
