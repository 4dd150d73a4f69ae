/*
 * Renders the website tracking settings screen: it loads the settings once, shows placeholders
 * until they arrive, then draws the toggle, the embed snippet, key rotation, the origin allowlist
 * and the identify examples. Every edit goes through the local patch helper, which sends only the
 * changed field and swaps in the settings the server returns. The shared saving flag disables
 * controls while a request runs. Key rotation first sets confirmRotate, then runs from the alert's
 * confirm over a copy of the loaded settings.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.adaptive
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Shown verbatim in a code well under "Programmatic identify", so its text is what users copy from
 * the screen.
 */
private const val IDENTIFY_EXAMPLE = """<!-- Forms with an email field auto-identify on submit. -->
<!-- For programmatic calls (logins, modals): -->
<script>
  window.everything = window.everything || function(){(everything.q=everything.q||[]).push(arguments)};
  everything('identify', 'jane@acme.com', 'Jane Doe');
  everything('track', 'pricing_clicked', { plan: 'pro' });
</script>"""

/**
 * Code well background, resolved through Adaptive.current when TrackingCodeBlock draws.
 */
private val trackingWell = adaptive(0xF5F4ED, 0x2B2A27)

/**
 * Website tracking settings: the embed snippet and key, the origin allowlist
 * and visitor identification.
 */
@Composable
fun WebsiteTrackingSettingsScreen(backTitle: String) {
    // Composition-bound scope for patch and key rotation, so their coroutines are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until the first load succeeds; null is what makes the page show its loading
    // placeholders.
    var settings by remember { mutableStateOf<SJ?>(null) }
    // Kept as a State object, not only a delegate, so it can be handed to rotateEmbedKey; saving
    // below reads and writes the same state.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    var confirmRotate by remember { mutableStateOf(false) }

    // Runs once per entry into composition. A null from tryGet, or a reply without "settings",
    // leaves settings null, so the placeholders stay up.
    LaunchedEffect(Unit) {
        val j = SettingsHTTP.tryGet("/api/website-tracking/settings") ?: return@LaunchedEffect
        if (j["settings"].exists) settings = j["settings"]
    }

    // Sends only the given fields, for example mapOf("enabled" to false), and replaces settings
    // with the server's copy when the reply carries one. The haptic plays only after a successful
    // save.
    fun patch(body: Map<String, Any?>) {
        scope.launch {
            saving = true
            try {
                val j = SettingsHTTP.patch("/api/website-tracking/settings", body)
                if (j["settings"].exists) settings = j["settings"]
                Haptic.success()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SettingsToaster.error(e, "Save failed")
            }
            saving = false
        }
    }

    SettingsPage("Website tracking", backTitle) {
        // Local copy so the null check below smart-casts for the rest of the page.
        val sj = settings
        // Before load: one header and two skeleton sections (1 and 4 lines), then an early return
        // so nothing below reads null settings.
        if (sj == null) {
            SettingsSection {
                TrackingHeader(
                    "Website tracking",
                    trackingRich(listOf("The snippet, the embed key and the origin allowlist for this workspace." to false)),
                )
            }
            SettingsLoadingSection(lines = 1)
            SettingsLoadingSection(lines = 4)
            return@SettingsPage
        }
        SettingsSection(grouped = true) {
            SettingsLabeledRow(
                title = "Tracking enabled",
                description = "Accept page views and events from the embed snippet.",
            ) {
                // A missing or non-boolean "enabled" counts as off; the toggle is disabled while
                // any save is running.
                SettingsToggle(on = sj["enabled"].bool == true, disabled = saving) { patch(mapOf("enabled" to it)) }
            }
        }
        SettingsSection(id = "tracking-snippet", grouped = true) {
            TrackingHeader(
                "Tracking embed snippet",
                trackingRich(listOf("Paste before " to false, "</body>" to true, " on any site." to false)),
            )
            // Falls back to a placeholder comment when embed_snippet is missing or not text.
            TrackingCodeBlock(sj["embed_snippet"].text ?: "<!-- everything analytics embed -->", multiline = true)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TrackingHeader(
                    title = "Embed key",
                    rich = trackingRich(
                        listOf(
                            "Rotating the embed key will " to false,
                            "silently disable any sites still using the old snippet. Use sparingly." to true,
                        ),
                    ),
                    modifier = Modifier.weight(1f),
                )
                // Does not rotate directly; it only opens the confirmation alert below.
                SettingsButton(
                    "Rotate key",
                    kind = SettingsButtonKind.Danger,
                    disabled = saving,
                ) { confirmRotate = true }
            }
        }
        // Passes null when allowed_origins is absent, otherwise the text entries (non-text items
        // dropped); null and empty both render as "Any origin allowed".
        TrackingOriginsSection(
            value = if (sj["allowed_origins"].exists) sj["allowed_origins"].array.mapNotNull { it.text } else null,
            saving = saving,
            onSave = { patch(mapOf("allowed_origins" to it)) },
        )
        SettingsSection(id = "identify-visitors", grouped = true) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SettingsLabeledRow(
                    title = "Auto-identify forms",
                    description = "Capture an email field on submit and link the visitor's session to a customer record.",
                ) {
                    // Shown as permanently on and cannot be switched; its callback does nothing.
                    SettingsToggle(on = true, disabled = true) { }
                }
                SettingsLabeledRow(
                    title = "Programmatic identify",
                    description = "identify(email, name) and track(event, props) are exposed on your site after the snippet loads.",
                ) {
                    TrackingCodeBlock(IDENTIFY_EXAMPLE, multiline = true)
                }
            }
        }
    }

    // Lives outside SettingsPage, so its visibility depends only on confirmRotate; the button that
    // sets it exists only after settings load.
    SettingsAlert(
        confirmRotate,
        "Rotate the embed key?",
        "Any sites using the current snippet will stop sending data until you update them.",
        "Rotate key",
        onDismiss = { confirmRotate = false },
        onConfirm = {
            confirmRotate = false
            // The confirm shows over loaded settings: rotateEmbedKey works on them and the screen takes its result.
            scope.launch {
                // If settings is null the launch returns without rotating. Otherwise the copy is
                // what rotateEmbedKey receives, and whatever it holds afterwards replaces
                // settings.
                val rotated = mutableStateOf(settings ?: return@launch)
                rotateEmbedKey(savingState, rotated)
                settings = rotated.value
            }
        },
    )
}

/**
 * Turns (text, mono) pairs into one string: true parts get the monospace inline-code style, false
 * parts are appended plain. Example: "Paste before " to false, "</body>" to true styles only
 * "</body>".
 */
@Composable
private fun trackingRich(parts: List<Pair<String, Boolean>>): AnnotatedString {
    val well = Palette.oat // inline-code background
    val code = Palette.ink.copy(alpha = 0.8f)
    return buildAnnotatedString {
        for ((text, mono) in parts) {
            if (mono) {
                withStyle(
                    SpanStyle(
                        color = code,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        background = well,
                    ),
                ) { append(text) }
            } else {
                append(text)
            }
        }
    }
}

/** Section header: medium-weight title line + muted description line with inline code spans. */
@Composable
private fun TrackingHeader(title: String, rich: AnnotatedString, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(title, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
        Text(rich, style = Type.sans(15.sp, color = Palette.ink.copy(alpha = 0.6f)))
    }
}

/** Copyable code well — horizontal scroll, monospace, copy affordance. */
@Composable
private fun TrackingCodeBlock(value: String, multiline: Boolean = false) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(Adaptive.current(trackingWell), ContinuousShape(14.dp))
                .horizontalScroll(rememberScrollState()),
        ) {
            // Lets users select part of the code by hand; the copy button below always copies the
            // whole value.
            SelectionContainer {
                Text(
                    value,
                    Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    maxLines = if (multiline) Int.MAX_VALUE else 1,
                    style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.85f))
                        .copy(fontFamily = FontFamily.Monospace, lineHeight = 18.sp),
                )
            }
        }
        val shape = ContinuousShape(9.dp)
        Box(
            Modifier
                .size(32.dp, 28.dp)
                .background(Palette.ground, shape)
                .border(1.dp, Palette.hairline, shape)
                .tap {
                    copyToClipboard(context, value)
                    SettingsToaster.success("Copied")
                }
                .semanticsLabel("Copy"),
            contentAlignment = Alignment.Center,
        ) {
            IconView(Icon.copy, size = 14.dp, color = Palette.ink.copy(alpha = 0.85f))
        }
    }
}

/** Origin allowlist — view list with Edit, or a newline-separated editor. */
@Composable
private fun TrackingOriginsSection(value: List<String>?, saving: Boolean, onSave: (List<String>?) -> Unit) {
    val initial = (value ?: emptyList()).joinToString("\n")
    var text by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }
    val dirty = text.trim() != initial.trim()

    SettingsSection(id = "origin-allowlist", grouped = true) {
        Column(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TrackingHeader(
                    title = "Origin allowlist",
                    rich = trackingRich(
                        listOf(
                            "Restrict beacons to specific origins (e.g. " to false,
                            "https://acme.com" to true,
                            "). Empty = any origin allowed - useful when the snippet ships on multiple sites." to false,
                        ),
                    ),
                    modifier = Modifier.weight(1f),
                )
                if (!editing) {
                    // The Edit pill exists only outside edit mode and ignores taps while a save is
                    // running.
                    Box(
                        Modifier
                            .height(36.dp)
                            .background(Palette.ground, capsule)
                            .border(1.dp, Palette.hairline, capsule)
                            .tap(!saving) {
                                text = initial
                                editing = true
                            }
                            .padding(horizontal = 15.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Edit", style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                    }
                }
            }
            if (editing) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    SettingsTextArea(
                        null,
                        text,
                        { text = it },
                        "https://acme.com\nhttps://www.acme.com",
                        minHeight = 96.dp,
                        monospace = true,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SettingsButton("Cancel", kind = SettingsButtonKind.Ghost, disabled = saving) {
                            // Cancel drops the edits by resetting text to the saved value.
                            text = initial
                            editing = false
                        }
                        // Save is enabled only when the text differs from the saved list and no
                        // save is running.
                        SettingsButton("Save", loading = saving, disabled = !dirty || saving) {
                            onSave(text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { null })
                            editing = false
                        }
                    }
                }
            } else if (!value.isNullOrEmpty()) {
                SelectionContainer {
                    Text(value.joinToString("\n"))
                }
            } else {
                Text(
                    "Any origin allowed",
                    style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.6f))
                        .copy(fontStyle = FontStyle.Italic, fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}
