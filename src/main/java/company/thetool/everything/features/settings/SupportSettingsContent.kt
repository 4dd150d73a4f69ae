/*
 * Renders the support-desk settings as two stacked sections: the support mailbox and the default
 * ticket assignee. The mailbox section shows a connected badge when the stored account id matches
 * one of the given mailboxes, and otherwise offers a picker over those mailboxes. Every edit
 * leaves as a partial map passed to onPatch; nothing is changed locally. The view switches only
 * when the caller applies the patch and recomposes with updated supportSettings.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type

import kotlinx.coroutines.CoroutineScope

/**
 * The Settings block body for the support desk: the support mailbox and the
 * default assignee. Every change is sent through [onPatch].
 */
@Composable
internal fun ColumnScope.SupportSettingsContent(
  supportSettings: SJ,
  mailboxes: List<SJ>,
  members: List<SJ>,
  onPatch: (Map<String, Any?>) -> Unit,
) {
  // ── Support mailbox ──────────────────────────────────────────────────────
  val accountId = supportSettings["support_email_account_id"].text
  // The link is null both when no account id is stored and when the stored id matches no listed
  // mailbox, for example after that mailbox disappears from the list; either case falls to the
  // picker branch.
  val linked = accountId?.let { id -> mailboxes.firstOrNull { it["id"].string == id } }
  if (linked != null) {
    // Connected mailbox badge.
    Row(
      modifier = Modifier.fillMaxWidth()
        .clip(ContinuousShape(12.dp))
        .background(SettingsTheme.control)
        .border(1.dp, SettingsTheme.controlBorder, ContinuousShape(12.dp))
        .padding(start = 12.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      IconView(Icon.mail, 16.dp, tint = Palette.secondary)
      // The weight with fill = false lets the email take only the width it needs, and it
      // ellipsizes once the row runs out of room.
      Text(
        linked["email"].str,
        style = Type.sans(14.sp, weight = FontWeight.Medium, color = Palette.ink),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f, fill = false),
      )
      // Capitalises only the first character, so "gmail" shows as "Gmail". An empty provider stays
      // empty, leaving just "· ".
      val provider = linked["provider"].str.replaceFirstChar { it.uppercase() }
      Text("· $provider", style = Type.sans(12.sp, color = Palette.secondary), maxLines = 1)
      IconView(Icon.check, 15.dp, tint = SettingsTheme.success)
      // This flexible spacer pushes the Change button to the row's end.
      Spacer(Modifier.weight(1f))
      // Change clears provider and account id in a single patch. Once the caller applies it, the
      // link is null and the picker branch renders.
      SettingsButton(
        "Change",
        kind = SettingsButtonKind.Ghost,
      ) { onPatch(mapOf("support_email_provider" to null, "support_email_account_id" to null)) }
    }
  } else {
    Column(
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // Existing connected mailboxes.
      if (mailboxes.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
          SupportCallsLabel("Use a connected mailbox")
          SettingsSelect(
            options = mailboxes.map {
              // The label joins the raw provider and email with a space, without the
              // capitalisation used in the badge.
              PickerOption(it["id"].str, it["provider"].str + " " + it["email"].str)
            },
            selection = "",
            onSelect = { id ->
              val mailbox = mailboxes.firstOrNull { it["id"].string == id }
              mailbox?.let {
                // Provider and account id are always written together, so the badge's id lookup
                // and provider text stay consistent. An id not found in mailboxes sends no patch.
                onPatch(
                  mapOf(
                    "support_email_provider" to it["provider"].str,
                    "support_email_account_id" to it["id"].str,
                  )
                )
              }
            },
            label = "Pick a mailbox",
            placeholder = "mailbox",
          )
        }
      }
      SettingsFlow { }
      SettingsNote("You'll sign in to the mailbox - it becomes your support inbox.", 12)
    }
  }

  // ── Default ticket assignee ──────────────────────────────────────────────
  Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
    SupportCallsLabel("Default assignee")
    // Only members with a profile become options. Each label falls back from full name to email to
    // "Teammate". With no stored assignee, the selection is "", so nothing is preselected. The
    // chosen user id is sent as is.
    SettingsSelect(
      options = members
        .filter { it["profile"].exists }
        .map { m ->
          val profile = m["profile"]
          PickerOption(
            value = m["user_id"].str,
            label = profile["full_name"].text ?: profile["email"].text ?: "Teammate",
            avatarUrl = profile["avatar_url"].text,
            showAvatar = true,
          )
        },
      selection = supportSettings["default_assignee_user_id"].text ?: "",
      onSelect = { onPatch(mapOf("default_assignee_user_id" to it)) },
      label = "Unassigned",
      placeholder = "teammate",
    )
  }
}
