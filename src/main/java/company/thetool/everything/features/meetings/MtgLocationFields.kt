/*
 * Renders the meeting location editor without ever changing the location it is given. Each edit
 * builds a copy of the MtgLocation and passes it to onChange, so the caller owns the state and
 * must pass the new value back in before the screen changes. A menu picks the location kind, and a
 * when over that kind decides which fields appear below it. An effect runs resolveAttendees on
 * first composition, and again when its keys change. The file annotations merge these top-level
 * functions into the MeetingsComposeKt class that other files share.
 */
@file:JvmMultifileClass
@file:JvmName("MeetingsComposeKt")

package company.thetool.everything.features.meetings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import java.util.Locale

// ── MtgLocationFields ────────────────────────────────────────────────────
// Draws the location section of a meeting: the kind picker, the video provider
// picker, and the fields for each kind of location.
@Composable
fun MtgLocationFields(
    store: MeetingsStore,
    location: MtgLocation,
    onChange: (MtgLocation) -> Unit,
    autoRecord: Boolean,
    onAutoRecord: (Boolean) -> Unit,
    showAutoRecord: Boolean,
    attendees: List<MtgInvitee>,
) {
    // Each Triple holds a kind, a menu label and an icon, and the loop below destructures it. The
    // list order is the order of the menu items.
    val options: List<Triple<MtgLocation.Kind, String, Icon>> = listOf(
        Triple(MtgLocation.Kind.None,     "No location", Icon.mapPin),
        Triple(MtgLocation.Kind.InPerson, "In person",   Icon.mapPin),
        Triple(MtgLocation.Kind.Phone,    "Over the phone", Icon.phone),
        Triple(MtgLocation.Kind.Video,    "Video call",  Icon.video),
    )
    // Reruns whenever the location kind or the guests' e-mails change.
    LaunchedEffect(location.kind, attendees.joinToString { it.email }) {
        // The key is a joined string rather than the list, so reordering guests also restarts the
        // effect, while edits to other invitee fields do not. A restart cancels the run that is
        // still going.
        resolveAttendees(location, store, attendees)
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MtgFieldLabel("Location")
        // LocationKindLabelContent returns a composable lambda, and the trailing () calls it at
        // once inside the trigger slot.
        GlassMenu(
            trigger = {
                LocationKindLabelContent(options, location)()
            },
            items = {
                for ((kind, label, iconVec) in options) {
                    // Picking any item, including the current one, sends a copy with only the kind
                    // changed. Fields that belong to other kinds stay in the value, so switching
                    // back brings back an address or number typed earlier.
                    item(label, iconVec, selected = location.kind == kind) {
                        val seeded: MtgLocation = if (kind == MtgLocation.Kind.Phone) {
                            location.copy(kind = kind, myNumber = location.myNumber)
                        } else {
                            location.copy(kind = kind)
                        }
                        onChange(seeded)
                    }
                }
            }
        )
        val hint = Type.sans(size = 12.sp, color = Palette.secondary)
        when (location.kind) {
            MtgLocation.Kind.Video -> {
                MtgFieldLabel("Video call on", modifier = Modifier.padding(top = 4.dp))
                GlassMenu(
                    trigger = { VideoProviderLabelContent(location)() },
                    items = {
                        for (p in MtgLocation.providers) {
                            // Choosing a provider always clears videoLink, so a link typed for one
                            // service is not kept for another. Re-picking the selected provider
                            // clears it too.
                            item(p.label, selected = location.videoProvider == p.value) {
                                onChange(
                                    location.copy(videoProvider = p.value, videoLink = "")
                                )
                            }
                        }
                    }
                )
                // The Meet provider gets no link field, because the link comes with the invite,
                // and only this branch can show the auto-record toggle.
                if (location.videoProvider == "google_meet") {
                    Text(
                        "A Meet link is created with the invite.",
                        style = hint,
                    )
                    // showAutoRecord only decides whether the toggle appears. Its checked state
                    // comes from autoRecord and goes back through onAutoRecord to the caller.
                    if (showAutoRecord) {
                        MtgToggleRow(
                            checked = autoRecord,
                            onChange = onAutoRecord,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(8.dp, 8.dp)
                                    .background(Palette.coral, RoundedCornerShape(4.dp))
                            )
                            Text("Auto-record & generate transcript")
                        }
                    }
                } else {
                    // The placeholder is looked up by provider value. A provider with no
                    // PLACEHOLDERS entry falls back to the generic URL hint.
                    BrandField(
                        value = location.videoLink,
                        onValueChange = { onChange(location.copy(videoLink = it)) },
                        placeholder = PLACEHOLDERS[location.videoProvider] ?: "https://...",
                        keyboardType = KeyboardType.Uri,
                        capitalization = KeyboardCapitalization.None,
                        autoCorrect = false,
                    )
                    // The hint shows only when providerLink reports "optional" for this provider
                    // and the link is empty or only whitespace. Typing any visible character hides
                    // it.
                    if (MtgLocation.providerLink(location.videoProvider) == "optional" &&
                        location.videoLink.isBlank()
                    ) {
                        Text(
                            "No link needed. Guests see the app name and you place the call from your phone.",
                            style = hint,
                        )
                    }
                }
            }
            MtgLocation.Kind.Phone -> {
                Text("You'll call", style = hint, modifier = Modifier.padding(top = 4.dp))
                if (attendees.isEmpty()) {
                    Text("Add a guest to pick their number.", style = hint)
                } else {
                    // One compact block per guest that has a record in the store.
                    for (inv in attendees) {
                        // Lowercasing with Locale.ROOT keeps the key lookup the same on every
                        // device locale. Guests with no record are skipped without any message, so
                        // this area can stay blank even when attendees is not empty.
                        val rec = store.records[inv.email.lowercase(Locale.ROOT)] ?: continue
                        // The display name falls back to the record's name, then the e-mail. The
                        // label is also saved as theirLabel with the chosen number.
                        val label = inv.displayName ?: rec.name ?: inv.email
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(label, style = hint)
                            val phone = rec.phone
                            if (phone != null) {
                                // The pill counts as selected when the stored theirNumber matches
                                // this phone. If two guests share a number, both pills show as
                                // selected. A click saves the number and the label together.
                                MtgChoicePill(
                                    label = phone,
                                    selected = location.theirNumber == phone,
                                    onClick = {
                                        onChange(
                                            location.copy(
                                                theirNumber = phone,
                                                theirLabel = label,
                                            )
                                        )
                                    },
                                )
                            } else {
                                Text("No number on their record.", style = hint)
                            }
                        }
                    }
                }
                Text(
                    "Only you see this. It stays off the guests' copy of the invite.",
                    style = hint,
                )
                Text(
                    "They can call you on",
                    style = hint,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Every keystroke is sent straight through onChange as a new copy, so the caller
                // sees partial numbers as they are typed.
                BrandField(
                    value = location.myNumber,
                    onValueChange = { onChange(location.copy(myNumber = it)) },
                    placeholder = "Your number",
                    keyboardType = KeyboardType.Phone,
                )
            }
            MtgLocation.Kind.InPerson -> {
                // The address is free text and is saved on each change in the same way.
                BrandField(
                    value = location.address,
                    onValueChange = { onChange(location.copy(address = it)) },
                    placeholder = "Address or place",
                )
            }
            // With no location, only the kind picker is shown.
            MtgLocation.Kind.None -> Unit
        }
    }
}
