/*
 * Builds a bottom-sheet form for creating a support ticket and sends the entered fields to
 * SupportService.createTicket. TicketFormSheet keeps every form value in remembered Compose state
 * and, once on first composition, loads the member and category lists from the service when the
 * caller passed them empty. Priority, type and assignee are chosen through inline popups.
 * Requester and company open a separate SupportPickSheet, driven by the pickKind state. FormField
 * and SelectLabel give the rows a shared layout, and personItem adds member rows to a MenuScope
 * that close their panel when tapped.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Field
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.LocalPanelDismiss
import company.thetool.everything.ui.kit.MenuButton
import company.thetool.everything.ui.kit.MenuScope
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Popup
import company.thetool.everything.ui.kit.PopupAlignment
import company.thetool.everything.ui.kit.PopupItem
import company.thetool.everything.ui.kit.SheetTitle
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.TextField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// Menu row for a support member: avatar, name and a check mark when selected.
// Tapping it runs onClick and then closes the surrounding panel.
fun MenuScope.personItem(name: String, avatarUrl: String?, checked: Boolean, onClick: () -> Unit) {
    // The dismiss action is read from the composition where this custom content is placed, and can
    // be null when no panel provides one, hence the safe call below.
    custom {
        val dismiss = LocalPanelDismiss.current
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp)
                .heightIn(min = 42.dp)
                .tap(scale = 1f) {
                    // The caller's callback runs before the dismiss, so the selection state is set
                    // first; when no panel is present, a tap only selects.
                    Haptic.selection()
                    onClick()
                    dismiss?.invoke()
                }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 22dp matches the avatar that the Person field shows for the chosen assignee.
            Avatar(name, avatarUrl, 22.dp)
            Text(
                name,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Type.sans(15.sp, color = Palette.ink),
            )
            // Only the selected member gets a check mark; the name has weight 1f, so the row width
            // stays the same either way.
            if (checked) {
                IconView(Icon.check, 16.dp, tint = Palette.ink)
            }
        }
    }
}

// Sheet form for creating a support ticket.
@Composable
fun TicketFormSheet(
    members: List<SupportMember>,
    categories: List<TicketCategory>,
    requester: SupportPick? = null,
    company: SupportPick? = null,
    onDismiss: () -> Unit,
    onCreated: (TicketRecord) -> Unit,
) {
    // The scope is tied to this composition, so a submit still in flight is cancelled if the sheet
    // leaves composition; that is why submit rethrows CancellationException.
    val scope = rememberCoroutineScope()
    var subject by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    // Holds one of the three lowercase values offered by the priority popup and is sent to the
    // service unchanged.
    var priority by remember { mutableStateOf("medium") }
    // Null means no type is chosen, and null is then sent as category_id.
    var categoryId by remember { mutableStateOf<String?>(null) }
    // Holds a member's userId; null shows and sends "Unassigned".
    var assignee by remember { mutableStateOf<String?>(null) }
    // Seeded from the parameters only on first composition; remember has no key, so later changes
    // to requester or company do not reset these picks.
    var requesterPick by remember { mutableStateOf(requester) }
    var companyPick by remember { mutableStateOf(company) }
    // While true, both the button and submit refuse a second request.
    var saving by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    // The open pick sheet, null when none is shown.
    var pickKind by remember { mutableStateOf<SupportPickKind?>(null) }
    // Lists the opener passed empty are loaded from the service; a failed load leaves them empty.
    var support by remember { mutableStateOf(members) }
    var typeList by remember { mutableStateOf(categories) }
    // Runs once per entry into composition and checks the parameters, not the state, so a list
    // passed non-empty is never fetched again.
    LaunchedEffect(Unit) {
        // Any failure gives an empty list; for members, the Person popup then shows only
        // "Unassigned".
        if (members.isEmpty()) support = runCatching { SupportService.members() }.getOrElse { emptyList() }
        if (categories.isEmpty()) typeList = runCatching { SupportService.categories() }.getOrElse { emptyList() }
    }

    // Drives both the button's colours and its enabled flag; a subject of "   " is blank, so the
    // button stays disabled.
    val canSubmit = subject.isNotBlank() && !saving

    fun submit() {
        // Repeats the canSubmit check so that a call made while a request is in flight returns
        // without starting a second one.
        if (subject.isBlank() || saving) return
        // Set before launching, so the next recomposition already shows the button disabled.
        saving = true
        scope.launch {
            try {
                // The subject and details are trimmed; details that trim to empty, such as "  \n",
                // become null, and unset choices are sent as null values.
                val ticket = SupportService.createTicket(
                    mapOf(
                        "subject" to subject.trim(),
                        "description" to details.trim().ifEmpty { null },
                        "priority" to priority,
                        "category_id" to categoryId,
                        "assignee_user_id" to assignee,
                        "requester_contact_id" to requesterPick?.id,
                        "company_id" to companyPick?.id,
                    )
                )
                // On success the sheet closes first, and onCreated runs only when the service
                // returned a ticket, so a null result closes the sheet without a callback.
                Haptic.success()
                onDismiss()
                if (ticket != null) onCreated(ticket)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as a failure; the saving
                // reset below is skipped in that case.
                throw e
            } catch (e: Exception) {
                Haptic.warning()
                // Other errors show their message, or the fallback text when the message is null.
                failure = e.message ?: "Couldn't create the ticket"
            }
            // Reached after success or a caught error, which re-enables the button so the user can
            // retry after a failure.
            saving = false
        }
    }

    StandardSheet(onDismiss, true) {
        // The sheet has no header, so the title leads the form.
        SheetTitle("New ticket")
        Spacer(Modifier.height(14.dp))

        // ImeAction.Next moves on from the single-line subject instead of finishing input.
        FormField("Subject") {
            TextField(
                value = subject,
                onValueChange = { subject = it },
                placeholder = "What's wrong?",
                imeAction = ImeAction.Next,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(12.dp))

        // Fixed 120dp height; mini = false is passed for this taller details box.
        FormField("Details") {
            TextField(
                value = details,
                onValueChange = { details = it },
                placeholder = "Anything else the team should know",
                imeAction = ImeAction.Done,
                modifier = Modifier.fillMaxWidth().height(120.dp),
                mini = false,
            )
        }
        Spacer(Modifier.height(12.dp))

        // Priority and type share one row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Priority and Type both take weight 1f, so the row is split in equal halves.
            FormField("Priority", modifier = Modifier.weight(1f)) {
                // Each dropdown keeps its own open flag inside its FormField content, so only one
                // popup reacts to a tap.
                var open by remember { mutableStateOf(false) }
                Box(Modifier.tap { open = true }) {
                    SelectLabel {
                        IconView(Icon.flag, 14.dp, tint = Palette.secondary)
                        // Only the display is capitalised: "medium" shows as "Medium", while the
                        // stored value stays lowercase.
                        Text(
                            priority.replaceFirstChar { it.uppercase() },
                            style = Type.sans(16.sp, null, Palette.ink),
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                        )
                    }
                }
                Popup(
                    open = open,
                    onDismiss = { open = false },
                    above = false,
                    hAlignment = PopupAlignment.Start,
                    vAlignment = PopupAlignment.End,
                    minWidth = 200.dp,
                ) {
                    // The same three strings are the only values priority can take; the current
                    // one gets a check mark.
                    listOf("low", "medium", "high").forEach { p ->
                        PopupItem(
                            p.replaceFirstChar { it.uppercase() },
                            if (p == priority) Icon.check else null,
                        ) {
                            Haptic.selection()
                            priority = p
                            open = false
                        }
                    }
                }
            }

            FormField("Type", modifier = Modifier.weight(1f)) {
                var open by remember { mutableStateOf(false) }
                // Looked up by id on each composition. If categoryId is null or not in typeList,
                // for example after a failed load, the label falls back to "Type".
                val chosen = typeList.find { it.id == categoryId }
                Box(Modifier.tap { open = true }) {
                    SelectLabel {
                        IconView(Icon.tag, 14.dp, tint = Palette.secondary)
                        Text(
                            chosen?.name ?: "Type",
                            style = Type.sans(16.sp, null, Palette.ink),
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Popup(
                    open = open,
                    onDismiss = { open = false },
                    above = false,
                    hAlignment = PopupAlignment.Start,
                    vAlignment = PopupAlignment.End,
                    minWidth = 260.dp,
                ) {
                    // An empty typeList opens a popup with no items.
                    typeList.forEach { c ->
                        PopupItem(
                            c.name,
                            if (c.id == categoryId) Icon.check else null,
                        ) {
                            Haptic.selection()
                            categoryId = c.id
                            open = false
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        FormField("Person") {
            var open by remember { mutableStateOf(false) }
            // Resolved by userId from the support list. The field shows the user icon when no
            // member matches and the member's avatar when one does, never both.
            val currentAssignee = support.find { it.userId == assignee }
            Field(
                Palette.card,
                onClick = { open = true },
                leadingIcon = if (currentAssignee == null) {
                    { IconView(Icon.user, 14.dp, tint = Palette.secondary) }
                } else null,
                leadingAvatar = currentAssignee?.let { m -> { Avatar(m.name, m.avatarUrl, 22.dp) } },
                content = {
                    Text(
                        currentAssignee?.name ?: "Unassigned",
                        style = Type.sans(18.sp, null, Palette.ink),
                        color = if (assignee == null) Palette.secondary else Palette.ink,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconView(Icon.chevronDown, 12.dp, tint = Palette.secondary)
                },
            )
            Popup(
                open = open,
                onDismiss = { open = false },
                above = false,
                hAlignment = PopupAlignment.Start,
                vAlignment = PopupAlignment.End,
                minWidth = 260.dp,
            ) {
                // The "Unassigned" entry always comes first and is checked while assignee is null.
                PopupItem(
                    "Unassigned",
                    if (assignee == null) Icon.check else null,
                ) {
                    Haptic.selection()
                    assignee = null
                    open = false
                }
                // personItem only extends MenuScope, so a fresh scope is filled with one entry per
                // member, and each Custom entry's content is then invoked in place to draw the
                // rows inside this Popup. Entries of any other kind are skipped. The rows show
                // m.display, while the field shows m.name.
                MenuScope().apply { support.forEach { m ->
                    personItem(m.display, m.avatarUrl, m.userId == assignee) {
                        assignee = m.userId
                        open = false
                    }
                } }.entries.forEach { (it as? MenuScope.Custom)?.content?.invoke() }
            }
        }
        Spacer(Modifier.height(10.dp))

        // No popup here: tapping sets pickKind to Contact, which shows the SupportPickSheet
        // composed at the end of this function.
        FormField("Requester") {
            Field(
                Palette.card,
                onClick = { pickKind = SupportPickKind.Contact },
                leadingIcon = { IconView(Icon.user, 14.dp, tint = Palette.secondary) },
                content = {
                    Text(
                        requesterPick?.name ?: "Nobody",
                        style = Type.sans(18.sp, null, Palette.ink),
                        color = if (requesterPick == null) Palette.secondary else Palette.ink,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconView(Icon.chevronDown, 12.dp, tint = Palette.secondary)
                },
            )
        }
        Spacer(Modifier.height(10.dp))

        // Works like Requester, with Company as the pick kind.
        FormField("Company") {
            Field(
                Palette.card,
                onClick = { pickKind = SupportPickKind.Company },
                leadingIcon = { IconView(Icon.building, 14.dp, tint = Palette.secondary) },
                content = {
                    Text(
                        companyPick?.name ?: "No company",
                        style = Type.sans(18.sp, null, Palette.ink),
                        color = if (companyPick == null) Palette.secondary else Palette.ink,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconView(Icon.chevronDown, 12.dp, tint = Palette.secondary)
                },
            )
        }
        Spacer(Modifier.height(14.dp))

        Column(modifier = Modifier.fillMaxWidth()) {
            // Enabled, the button has an ink fill with background-coloured text and icon;
            // disabled, it has a card fill with tertiary text and icon.
            MenuButton(
                "Create Ticket",
                Icon.checkCircle,
                onClick = { submit() },
                tint = if (canSubmit) Palette.bg else Palette.tertiary,
                iconTint = if (canSubmit) Palette.bg else Palette.tertiary,
                fill = if (canSubmit) Palette.ink else Palette.card,
                enabled = canSubmit,
                fullWidth = true,
            )
            // Shown only after a failed submit, on one line cut with an ellipsis.
            failure?.let {
                Text(
                    it,
                    style = Type.sans(13.sp, null, Palette.destructive),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }

    // Composed after and outside the form's sheet, only while pickKind is set; the picker's
    // onDismiss clears it.
    pickKind?.let { kind ->
        val uses = if (kind == SupportPickKind.Contact) requesterPick != null else companyPick != null
        SupportPickSheet(
            kind = kind,
            hasSelection = uses,
            onDismiss = { pickKind = null },
            onPick = {
                if (kind == SupportPickKind.Contact) {
                    // onPick only stores the value; pickKind is cleared only through onDismiss.
                    requesterPick = it
                } else {
                    companyPick = it
                }
            },
        )
    }
}

// Form row: label above a full-width field.
@Composable
internal fun FormField(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first, so a weight passed from the Priority/Type row applies
    // before fillMaxWidth.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
        content()
    }
}

// Dropdown cell: the label content fills a weighted row, trailed by a chevron.
@Composable
internal fun SelectLabel(content: @Composable RowScope.() -> Unit) {
    // A 44dp card-coloured cell with rounded corners, shaped like the Field cells used for Person,
    // Requester and Company.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(Palette.card, ContinuousShape(14.dp))
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The inner weighted row takes the remaining width, so the chevron stays at the right
        // edge. A weight(1f) inside the content, as the callers give their Text, is measured
        // within this inner row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
        IconView(Icon.chevronDown, 12.dp, tint = Palette.secondary)
    }
}
