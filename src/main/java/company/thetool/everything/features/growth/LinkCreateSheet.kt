/*
 * Shows a full-height sheet with a form for creating a tracked link and hands the created link
 * back to the caller. All form values are held in remembered Compose state inside LinkCreateSheet
 * and are read only when the user taps Create. The tap starts a coroutine that calls createLink
 * with those values and folds its outcome. On success the result becomes a LinkItem, is passed to
 * onCreated, and then the sheet closes. On failure the message stays on screen under the form and
 * the user can try again.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import kotlinx.coroutines.launch

@Composable
internal fun LinkCreateSheet(onDismiss: () -> Unit, onCreated: (LinkItem) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A blank destination makes the Create button do nothing, so this is the only field that must
    // be filled in.
    val destination = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    // The menu marks an item as selected when its value equals this string, so the default must
    // match a value in LinkItem.sources for an item to appear chosen on open.
    val source = remember { mutableStateOf("linkedin") }
    val campaign = remember { mutableStateOf("") }
    val slug = remember { mutableStateOf("") }
    val appendUtm = remember { mutableStateOf(true) }
    // This flag is true while a request is running. It blocks repeat taps and swaps the button
    // label to "Creating…".
    val saving = remember { mutableStateOf(false) }
    // A null value hides the error text. Each new attempt clears it before the request starts.
    val error = remember { mutableStateOf<String?>(null) }

    StandardSheet(onDismiss, skipPartiallyExpanded = true) {
        SheetHeader(title = "New link", onClose = onDismiss)
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(Metrics.gutter),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The URI keyboard with capitalization turned off stops the keyboard from capitalizing
            // the first letter of a URL.
            LabeledField(
                "Where it goes", destination.value, placeholder = "https://yoursite.com/page",
                keyboard = KeyboardType.Uri, caps = KeyboardCapitalization.None,
            ) { destination.value = it }

            LabeledField("Name", title.value, placeholder = "Launch post") { title.value = it }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Posting on", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
                // Each entry in LinkItem.sources is split into the stored value and the label
                // shown to the user. Picking an item stores only the value.
                GlassMenu(
                    trigger = { LinkSourceTrigger(source.value) },
                    content = {
                        LinkItem.sources.forEach { (value, label) ->
                            item(label, selected = source.value == value) { source.value = value }
                        }
                    },
                )
            }

            LabeledField("Campaign", campaign.value, placeholder = "Optional") { campaign.value = it }

            // Capitalization is off here too, because this text becomes the end of the link.
            LabeledField(
                "Link ending", slug.value, placeholder = "Random",
                caps = KeyboardCapitalization.None,
            ) { slug.value = it }

            FormToggle(
                title = "Add UTM tags",
                subtitle = "So the visit also shows up by source in your analytics.",
                checked = appendUtm.value,
            ) { appendUtm.value = it }

            error.value?.let {
                Text(it, style = Type.sans(13.sp, color = Palette.danger))
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // This weighted spacer takes up all the free width, which pushes the button to the
                // right edge even though the row is arranged from the start.
                Spacer(Modifier.weight(1f))
                GlassCapsuleButton(
                    title = if (saving.value) "Creating…" else "Create link",
                    tint = Palette.ink,
                    onClick = {
                        // Ignore taps while a save is running or before a destination is entered.
                        if (saving.value || destination.value.isBlank()) return@GlassCapsuleButton
                        scope.launch {
                            saving.value = true
                            error.value = null
                            // The arguments are read from state when the coroutine runs, so they
                            // are the values on screen at the moment of the tap.
                            createLink(
                                context, slug = slug.value, destination = destination.value,
                                title = title.value, source = source.value,
                                campaign = campaign.value, appendUtm = appendUtm.value,
                            ).fold(
                                onSuccess = { onCreated(LinkItem.from(it)); onDismiss() },
                                onFailure = { error.value = it.message ?: "Couldn't create the link" },
                            )
                            // This line resets the flag after either outcome, so the button
                            // becomes usable again after a failure.
                            saving.value = false
                        }
                    },
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
