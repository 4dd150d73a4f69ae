/*
 * Renders the header of a person record from a JSON object. Display fields are read through
 * text(), and edits are written back through RecordDetailModel save calls launched on a coroutine
 * scope tied to the composition. The name, job title, email and location are edited through
 * RecordInlineText commit callbacks, and local titleEditing state swaps the job title between a
 * tappable read-only row and an editor. The email row picks a skeleton, a working indicator, a
 * status dot with a copy button, or a find button from the model's email flags. Profile squares
 * open external URLs, while the company name navigates within the app.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.RecordsIcons
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Person header: avatar, name with profile links, job title and company, actions, email, location and local time. */
@Composable
fun PersonHeader(model: RecordDetailModel, person: JsonObject, onEdit: (String) -> Unit, onSave: (String) -> Unit) {
    val nav = LocalNav.current
    val context = LocalContext.current
    // Saves launched here belong to this composition's scope, so they are cancelled if the header
    // leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // Held with remember, so the editing flag goes back to false whenever this composable leaves
    // composition and is created again.
    var titleEditing by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        RecordAvatar(text(person, "name"), text(person, "image_url"), 112.dp)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Weight 1f lets the name take the leftover width, which keeps the profile squares
                // pinned at the row's end.
                RecordInlineText(
                    text(person, "name"),
                    "Person name",
                    Type.sans(24.sp, FontWeight.Bold, Palette.ink).copy(letterSpacing = (-0.6).sp),
                    modifier = Modifier.weight(1f),
                ) { value -> if (value != text(person, "name")) scope.launch { model.saveField("name", value) } }
                text(person, "linkedin_url")?.let { url ->
                    Box(
                        Modifier.tap { RecordActions.open(context, url) }
                            .semanticsLabel("View LinkedIn profile"),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        RecordBrandSquare(RecordsIcons.uiRcLinkedinGlyph, RecordInk.linkedIn)
                        val status = model.linkedInStatus
                        // Only "connected" and "pending" draw a dot; any other value, including
                        // null, shows the bare LinkedIn square.
                        if (status == "connected" || status == "pending") {
                            val dotColor = if (status == "connected") RecordColors.success
                                else Adaptive.current(RecordInk.amber)
                            // The first background plus padding(2.dp) paints a ground-coloured
                            // ring around the inner 6dp coloured dot, and the offset pushes it
                            // over the square's top-right corner.
                            Box(
                                Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-4).dp).size(10.dp)
                                    .background(Palette.ground, CircleShape).padding(2.dp)
                                    .background(dotColor, CircleShape),
                            )
                        }
                    }
                }
                (text(person, "x_handle")?.let { "https://x.com/$it" } ?: text(person, "twitter_url"))?.let { url ->
                    Box(
                        Modifier.tap { RecordActions.open(context, url) }
                            .semanticsLabel("View X profile"),
                        contentAlignment = Alignment.TopStart,
                    ) { RecordBrandSquare(RecordsIcons.uiRcXGlyph, RecordInk.x, glyphSize = 10.dp) }
                }
            }
            if (titleEditing) {
                RecordInlineText(
                    text(person, "job_title"),
                    "Add job title...",
                    Type.sans(16.sp, color = RecordInk.muted),
                ) { value ->
                    scope.launch { model.saveField("job_title", value) }
                    // The editor closes as soon as a value is committed, without waiting for the
                    // launched save to finish.
                    titleEditing = false
                }
                LaunchedEffect(Unit) {}
            } else {
                // A null title shows the placeholder at 75% alpha, and it stays tappable so the
                // user can start editing from the placeholder.
                val title = text(person, "job_title")
                val company = model.company?.let { text(it, "name") }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(
                        title ?: "Add job title...",
                        style = Type.sans(
                            16.sp,
                            color = if (title == null) RecordInk.muted.copy(alpha = .75f) else RecordInk.muted,
                        ),
                        modifier = Modifier.tap(pressedAlpha = 1f) { titleEditing = true },
                    )
                    if (company != null) {
                        // The separator depends on the title: title "Engineer" with company "Acme"
                        // reads "Engineer at Acme", while a missing title reads "Add job title...
                        // Acme".
                        Text(
                            if (title == null) " " else " at ",
                            style = Type.sans(16.sp, color = RecordInk.muted),
                        )
                        Text(
                            company,
                            style = Type.sans(16.sp, color = RecordInk.muted),
                            maxLines = 1,
                            modifier = Modifier.tap(pressedAlpha = 1f) {
                                // The company is read again at tap time and the route is built
                                // from its id, not from the displayed name.
                                model.company?.let { nav.open("/companies/${it.id}") }
                            },
                        )
                    }
                }
            }
        }
        // The action row receives the same edit and save callbacks that were passed into this
        // header.
        PersonActionRow(model, person, onEdit, onSave)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            IconView(Icon.mail, 14.dp, tint = RecordInk.muted)
            val email = model.email
            // The skeleton appears only while a lookup runs and no email is known yet; once an
            // email exists, the editable field shows even during a lookup.
            if (email == null && model.emailFinding) SkeletonPulse { Box(Modifier.size(180.dp, 14.dp)) }
            else {
                RecordInlineText(
                    email,
                    "Add email...",
                    Type.sans(14.sp, color = RecordInk.muted),
                    keyboardType = KeyboardType.Email,
                    modifier = Modifier.weight(1f),
                ) { value -> scope.launch { model.saveEmail(value) } }
            }
            // The busy state takes precedence over the status dot and the find button; the
            // indicator is told whether it is finding and whether an email is already present.
            if (model.emailBusy) RecordEmailWorking(model.emailFinding, email != null, model.emailStatus)
            else if (email != null) {
                // The dot's callback passes the chosen status on to the model to be persisted.
                RecordEmailStatusDot(model.emailStatus) { scope.launch { model.setEmailStatus(it) } }
                RecordActionSquare(Icon.copy, size = 10.dp, label = "Copy email") { RecordActions.copy(context, email) }
            } else RecordFindButton("Find an email") { model.findEmail() }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            IconView(Icon.mapPin, 14.dp, tint = RecordInk.muted)
            RecordInlineText(
                text(person, "location"),
                "Add location...",
                Type.sans(14.sp, color = RecordInk.muted),
            ) { value -> scope.launch { model.saveField("location", value) } }
        }
        // With no timezone the whole local-time row is left out, unlike the location row, which
        // always shows with its placeholder.
        text(person, "timezone")?.let { zone ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                IconView(Icon.clock, 14.dp, tint = RecordInk.muted)
                RecordLocalTime(zone, RecordInk.muted)
            }
        }
    }
}
