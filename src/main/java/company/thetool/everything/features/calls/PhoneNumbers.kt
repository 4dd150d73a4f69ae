/*
 * Builds the phone numbers screen in Compose. It loads the workspace's numbers from the API and
 * shows them under three tabs: Numbers, Caller ID and Texting. It also opens sheets for adding a
 * number by verification call, for setting call forwarding and for releasing a number.
 * PhoneNumbersView owns the list state and a local load function, which runs on first composition,
 * on pull to refresh and after each change. Rows and sheets only report events back through
 * callbacks. The Caller ID section loads its own settings and number list separately and saves
 * each pick at once with a PATCH of the phone settings, whose failures are ignored.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.arr
import company.thetool.everything.data.bool
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import company.thetool.everything.api.Api
import company.thetool.everything.data.objects
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Type.sans
import kotlinx.coroutines.CoroutineScope
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import androidx.compose.foundation.layout.size
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.mutableIntStateOf
import company.thetool.everything.data.int_
import company.thetool.everything.ui.kit.SkeletonPulse
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.MutableIntState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.MenuScope
import androidx.compose.foundation.layout.imePadding
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextAlign
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.Toasts

/**
 * Keys are raw number_type values from the API, looked up in NumberRow when it builds the type
 * line; any key not listed here is handled by the fallback there.
 */
private val typeLabels = mapOf(
    "local" to "Local",
    "tollFree" to "Toll-free",
    "toll_free" to "Toll-free",
    "mobile" to "Mobile"
)

/** Caller-ID strategies. */
private val callerIdModes = listOf(
    CallerIdMode("local_presence", "Match the prospect's area code", "Dial from a number with the same area code when you have one. US and Canada only.", Icon.mapPin),
    CallerIdMode("rotate", "Rotate across my numbers", "Spread calls over your own numbers to protect deliverability.", Icon.refresh),
    CallerIdMode("fixed", "Always use one number", "Every outbound call shows the same caller ID.", Icon.pin)
)

/** Whether the number's capabilities flag [kind] as true. A missing flag counts as not capable. */
fun JsonObject.capable(kind: String): Boolean =
    obj("capabilities").bool(kind) == true

/**
 * The main Phone Numbers screen, with its three tabs — Numbers, Caller ID, Texting — and the import, forwarding and release sheets.
 *
 * @param bottom Extra bottom padding for the list.
 */
@Composable
fun PhoneNumbersView(bottom: Dp) {
    // Restores the last tab from prefs. The non-null default means a missing key yields "numbers".
    // Any stored value other than "caller-id" or "texting" ends up in the numbers-list branch
    // further down.
    var tab by remember { mutableStateOf(EverythingApp.prefs.getString("calls.numbers.tab", "numbers")!!) }
    // null means the first load has not finished, so the loader shows. An empty list means the
    // load finished with no numbers, or the numbers request failed with HttpError; either way the
    // empty state shows.
    var numbers by remember { mutableStateOf<List<JsonObject>?>(null) }
    // Holds the SMS sender's phone number, not a number id. TextingTab converts between the two.
    var smsDefault by remember { mutableStateOf<String?>(null) }
    var importing by remember { mutableStateOf(false) }
    // The number whose forwarding sheet is open; setting it back to null removes the sheet.
    var forwarding by remember { mutableStateOf<JsonObject?>(null) }
    // The number awaiting release confirmation; null hides the confirmation sheet.
    var releasing by remember { mutableStateOf<JsonObject?>(null) }
    val scope = rememberCoroutineScope()

    // Runs both requests in parallel inside coroutineScope, so a failure of one cancels the other.
    // Only HttpError is caught here. Any other exception reaches the caller, which is the
    // LaunchedEffect or PullRefresh. smsDefault is assigned before numbers, so the Texting tab
    // never renders a fresh list with a stale default.
    suspend fun load() {
        try {
            coroutineScope {
                val lNums = async { Api.getJson("/calls/phone-numbers") }
                // The sender default is optional. When getOrNull yields null, or the body has no
                // "number", smsDefault becomes null and the Texting picker shows "Auto".
                val lSms = async { Api.getOrNull("/calls/sms/sender-default")?.str("number") }
                val nums = lNums.await()
                smsDefault = lSms.await()
                // Entries of phone_numbers that are not JSON objects are dropped. A missing array
                // gives an empty list, which shows the empty state rather than the loader.
                numbers = nums.arr("phone_numbers")?.filterIsInstance<JsonObject>() ?: emptyList()
            }
        } catch (e: HttpError) {
            // Leaves smsDefault as it was. Only the list is reset, so the screen leaves the loader
            // even when the first request fails.
            numbers = emptyList()
        }
    }

    // The Unit key runs this once each time the view enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // A refresh reuses the same load, so it writes into the same state fields the first load
    // filled.
    PullRefresh(onRefresh = { load() }) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 4.dp, bottom = bottom + 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A local copy lets the when branches smart-cast, because numbers is a delegated var.
            val nums = numbers
            when {
                nums == null -> item { EverythingLoader() }
                // The empty state's button opens the same import sheet as the header's plus
                // action.
                nums.isEmpty() -> item {
                    EuEmpty(
                        "No numbers yet",
                        "You reach out on one of the numbers you bring to Everything and get an agent on it in minutes. Nothing here yet, so start with a free local number.",
                        "Get my first number",
                        Icon.plus
                    ) { importing = true }
                }
                else -> {
                    item(key = "header") {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            ScreenHeader(
                                eyebrow = "Everything · Phone Numbers",
                                title = "Your destinations",
                                subtitle = "Your outbound footprint — unmanned dials from these numbers.",
                                actionLabel = EUIcon("plus"),
                                onAction = { importing = true }
                            )
                            // Each tab pick is written to prefs at once, so reopening the screen
                            // lands on the same tab.
                            SegmentedTabs(
                                selected = tab,
                                options = listOf(
                                    Pair("numbers", "Numbers"),
                                    Pair("caller-id", "Caller ID"),
                                    Pair("texting", "Texting")
                                ),
                                onSelect = {
                                    tab = it
                                    EverythingApp.prefs.edit().putString("calls.numbers.tab", it).apply()
                                }
                            )
                        }
                    }

                    // The tab content sits below the shared header. The else branch covers
                    // "numbers" and any other stored value.
                    when (tab) {
                        "caller-id" -> item(key = "callerid") {
                            // The Caller ID tab loads its own settings and numbers, so it ignores
                            // nums and the screen's load.
                            CallerIdTab()
                        }
                        "texting" -> item(key = "texting") {
                            // Optimistic update: the new sender shows at once, and the previous
                            // value is restored only if the PATCH throws. For example, picking a
                            // second number while the first is the default shows the second right
                            // away, and shows the first again if the request fails.
                            TextingTab(nums, smsDefault) {
                                val previous = smsDefault
                                smsDefault = it
                                scope.launch {
                                    // When "Auto" is picked, TextingTab passes null, so the body
                                    // sends a null number.
                                    runCatching { Api.patchJson("/calls/sms/sender-default", mapOf("number" to it)) }
                                        .onFailure { smsDefault = previous }
                                }
                            }
                        }
                        else -> {
                            // Rows are keyed by id, so a reload keeps each row's place and state.
                            // A row without an id gets the empty-string key.
                            items(nums, key = { it.str("id") ?: "" }) { n ->
                                NumberRow(
                                    number = n,
                                    onSetDefault = {
                                        scope.launch {
                                            // Failure is swallowed by runCatching, and the list is
                                            // reloaded either way. The Default chip therefore
                                            // always reflects what the server returns, not what
                                            // was tapped.
                                            runCatching { Api.patchJson("/api/twilio/numbers/" + str(n, "id"), mapOf("isDefault" to true)) }
                                            load()
                                        }
                                    },
                                    onForward = { forwarding = n },
                                    onRelease = { releasing = n }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet's added callback reloads in the screen's scope, so the list updates even after the
    // sheet closes.
    if (importing) {
        ImportNumberSheet(
            added = { scope.launch { load() } },
            onDismiss = { importing = false }
        )
    }
    // After a save, the list reloads so the row's forwarding summary shows the new mode and
    // target.
    forwarding?.let { n ->
        ForwardingSheet(
            number = n,
            saved = { scope.launch { load() } },
            onDismiss = { forwarding = null }
        )
    }
    // Release confirmation, built from the shared sheet parts rather than its own composable.
    releasing?.let { n ->
        StandardSheet(onDismiss = { releasing = null }) {
            SheetHeader("Release this number?", { releasing = null })
            // A number without phone_number formats the empty string, so the message starts with
            // whatever PhoneFormat.display returns for it.
            Text(
                PhoneFormat.display(n.str("phone_number") ?: "") + " goes back to the carrier and stops billing. You cannot get it back, and calls or texts sent to it will no longer reach you.",
                modifier = Modifier.padding(horizontal = Metrics.gutter, vertical = 14.dp),
                style = Type.sans(15.sp, color = Palette.secondary, lineHeight = 21.sp)
            )
            Row(
                modifier = Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                QuietButton("Cancel", Modifier.weight(1f), { releasing = null })
                // Closes the sheet before the request starts, so the list cannot be tapped again
                // mid-release. The reload then runs whether or not the delete succeeded.
                InkButton(
                    "Release",
                    fill = Palette.danger,
                    ink = Color.White,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        releasing = null
                        scope.launch {
                            // A missing id becomes the empty string, which is still path-encoded
                            // into the URL.
                            val id = n.str("id") ?: ""
                            // The id and the phone number go through EuFmt.encodePath.
                            // vapi_provider is appended as it comes, or empty when absent. Any
                            // failure is ignored.
                            runCatching { Api.deleteJson("/calls/phone-numbers/${EuFmt.encodePath(id)}?provider=${n.str("vapi_provider") ?: ""}&phone_number=${EuFmt.encodePath(n.str("phone_number") ?: "")}") }
                            load()
                        }
                    }
                )
            }
        }
    }
}

// Named readers for the screen's state holders.
private fun readNumbers(state: MutableState<List<JsonObject>?>) = state.value
/**
 * Returns the pending number held by a sheet state, or null when none is set.
 */
private fun readPendingNumber(state: MutableState<JsonObject?>) = state.value
/**
 * Replaces the whole list in one write, so readers never see a partly updated list.
 */
private fun setNumbers(state: MutableState<List<JsonObject>?>, list: List<JsonObject>) { state.value = list }
/**
 * Stores a number id, unlike the screen's smsDefault, which holds a phone number.
 */
private fun setDefaultSmsId(state: MutableState<String?>, id: String?) { state.value = id }

/**
 * Loads the numbers and the default SMS number id from the phone settings in parallel.
 * A failed numbers request keeps the list already shown.
 */
private suspend fun loadPhoneNumbers(
    scope: CoroutineScope,
    numbers: MutableState<List<JsonObject>?>,
    defaultSmsId: MutableState<String?>,
) {
    // Both requests start on the passed scope before either is awaited, so they run in parallel.
    // runCatching turns any failure into null.
    val n = scope.async { runCatching { Api.getJson("/api/twilio/numbers", auth = true) }.getOrNull() }
    val s = scope.async { runCatching { Api.getJson("/api/profile/phone-settings", auth = true) }.getOrNull() }
    // Fallback chain: fresh list, then the list already held, then empty. For example, if a
    // refresh fails while three numbers are shown, the three stay. If the very first load fails,
    // an empty list is stored.
    val list = n.await()?.objects() ?: readNumbers(numbers) ?: emptyList()
    setNumbers(numbers, list)
    // Unlike the list, the default id is overwritten on every call. It is read from the settings
    // body's defaultSmsNumberId.
    setDefaultSmsId(defaultSmsId, s.await().str("defaultSmsNumberId"))
}

/** Rounded card with a title and a subtitle above the section's content. */

@Composable
internal fun SectionCard(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. The first padding sits outside the card as the screen gutter,
    // clip and background draw the card, and the last padding insets the content inside it.
    Column(
        Modifier
            .padding(horizontal = Metrics.gutter)
            .fillMaxWidth()
            .clip(ContinuousShape(22.dp))
            .background(Palette.card)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, style = sans(16.sp, FontWeight.SemiBold, Palette.ink))
        Text(subtitle, style = sans(13.sp, color = Palette.secondary))
        // Together with the column's 6dp spacing on both sides, this puts 20dp between the
        // subtitle and the content.
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * Labels are always shown in upper case, whatever case the caller passes.
 */
@Composable
private fun FieldLabel(text: String) =
    Text(
        text.uppercase(),
        style = sans(11.sp, FontWeight.Medium, Palette.muted),
        modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
    )

/**
 * Has the same shape and padding as TextFieldBox, so read-only and editable fields line up in a
 * form.
 */
@Composable
private fun ReadOnlyField(value: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(12.dp))
            .background(Palette.subtle)
            .padding(horizontal = Metrics.gutter, vertical = Metrics.gutter),
    ) {
        Text(value, style = sans(14.sp, color = Palette.ink))
    }
}

@Composable
private fun TextFieldBox(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(12.dp))
            .background(Palette.subtle)
            .padding(horizontal = Metrics.gutter, vertical = Metrics.gutter),
    ) {
        // The caller owns the text. Each keystroke goes to onChange, and the field shows only what
        // comes back as value.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            enabled = enabled,
            singleLine = true,
            textStyle = sans(14.sp).copy(color = Palette.ink),
            cursorBrush = SolidColor(Palette.ink),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, style = sans(14.sp, color = Palette.muted))
                inner()
            },
        )
    }
}

/**
 * As a RowScope extension, weight(1f) makes sibling TinyButtons split the row's width evenly.
 */
@Composable
private fun RowScope.TinyButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .weight(1f)
            .clip(ContinuousShape(20.dp))
            .background(Palette.subtle)
            .border(1.dp, Palette.hairline, ContinuousShape(20.dp))
            .clickable(enabled = enabled) { onClick() }
            .heightIn(min = 34.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = sans(12.sp, FontWeight.Medium, Palette.ink))
    }
}

// ── Screen ───────────────────────────────────────────────────────────────────

@Composable
internal fun Texting(
    numbers: List<JsonObject>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    // Only numbers whose capabilities mark sms as true are offered, and that list also drives the
    // count line below.
    val capable = numbers.filter { it.capable("sms") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassMenu(
            anchor = {
                Row(
                    Modifier
                        .height(38.dp)
                        .clip(capsule)
                        .background(Palette.ink.copy(alpha = 0.05f))
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The current pick is searched among capable numbers only. An id that belongs
                    // to a number that cannot text shows "Auto (first available)".
                    val picked = capable.firstOrNull { it.str("id") == selectedId }
                    Text(
                        picked?.let(::label) ?: "Auto (first available)",
                        style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                    )
                    IconView(Icon.chevronDown, 11.dp, tint = Palette.secondary)
                }
            },
        ) {
            // "Auto" is the null selection, so onSelect(null) clears the sender default.
            item(
                "Auto (first available)", onClick = { onSelect(null) },
                selected = selectedId == null,
            )
            capable.forEach { n ->
                item(
                    label(n), onClick = { onSelect(n.str("id")) },
                    selected = selectedId == n.str("id"),
                )
            }
        }
        // Counts are against all numbers. For example, 2 capable out of 3 gives "2 of your 3
        // numbers can text.", and a single capable number gives "1 of your 1 number can text."
        Text(
            if (capable.isEmpty()) "None of your numbers can text yet."
            else "${capable.size} of your ${numbers.size} number${if (numbers.size == 1) "" else "s"} can text.",
            style = Type.sans(12.sp, color = Palette.secondary),
        )
    }
}

/**
 * A friendly name wins. Otherwise the formatted phone number is used, or the empty string
 * formatted when that is missing too.
 */
private fun label(n: JsonObject): String =
    n.str("friendly_name") ?: PhoneFormat.display(n.str("phone_number").orEmpty())

/**
 * Both the snake_case and camelCase spellings map to "Toll-free". Unknown types fall back to the
 * raw value with its first letter capitalised, so "voip" shows as "Voip".
 */
// one number: flag chip, formatted number, type and source line, capability chips,
// forwarding summary and a menu with the row's actions
@Composable
internal fun NumberRow(
    number: JsonObject,
    onSetDefault: () -> Unit,
    onForward: () -> Unit,
    onRelease: () -> Unit,
) {
    // The row content sits above a hairline divider; the Column stacks the two.
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // the country flag in a small recessed chip
            Box(
                modifier = Modifier.size(36.dp)
                    .clip(ContinuousShape(10.dp))
                    .background(Palette.ink.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center,
            ) {
                // The chip shows the flag PhoneFormat.flag returns for the raw phone number, or
                // nothing when it returns null.
                Text(PhoneFormat.flag(str(number, "phone_number").orEmpty()).orEmpty(), style = Type.sans(20.sp))
            }

            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(PhoneFormat.display(str(number, "phone_number").orEmpty()), style = Type.sans(16.sp, FontWeight.Medium, Palette.ink))
                    // The chip needs is_default to be literally true; a missing or false flag
                    // shows nothing.
                    if (bool(number, "is_default") == true) SmallChip("Default")
                }
                str(number, "friendly_name")?.let {
                    Text(it, style = Type.sans(13.sp, color = Palette.secondary), maxLines = 1)
                }
                Text(
                    text = buildString {
                        // Builds "type · source". For example, is_pool true with area_code "415"
                        // and number_type "local" gives "Local · Auto · 415". A non-pool number
                        // with source "imported" and number_type "toll_free" gives "Toll-free ·
                        // Verified". Any other source gives "Bought".
                        val raw = str(number, "number_type").orEmpty()
                        append(typeLabels[raw] ?: raw.replaceFirstChar { it.uppercase() })
                        append(" · ")
                        append(if (bool(number, "is_pool") == true) "Auto" + (str(number, "area_code")?.let { " · $it" } ?: "") else if (str(number, "source") == "imported") "Verified" else "Bought")
                    },
                    style = Type.sans(12.sp, color = Palette.secondary),
                )
                // Each chip appears only when its capability flag is true; MMS has no icon.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (number.capable("voice")) SmallChip("Voice", Icon.mic)
                    if (number.capable("sms")) SmallChip("SMS", Icon.message)
                    if (number.capable("mms")) SmallChip("MMS")
                }
                // forwarding summary; pressing it opens the forwarding settings
                Row(
                    modifier = Modifier.padding(top = 2.dp).keyPress(onClick = { onForward() }),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconView(Icon.forward, 11.dp)
                    val mode = str(number, "forward_mode")
                    // A summary needs both an active mode and a forward_to target. Mode "off", a
                    // missing mode, or a missing target all show "No forwarding".
                    if (!(mode == null || mode == "off") && str(number, "forward_to") != null) {
                        // Any active mode other than "always", such as "no-answer", is labelled
                        // "No answer".
                        Text(if (mode == "always") "Always" else "No answer", style = Type.sans(12.sp, FontWeight.Medium, Palette.ink))
                        Text(PhoneFormat.display(str(number, "forward_to").orEmpty()), style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
                    } else {
                        Text("No forwarding", style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
                    }
                }
            }

            // menu with the row's actions
            GlassMenu(
                trigger = {
                    IconView(Icon.dots, 14.dp, Modifier.padding(top = 2.dp).semanticsLabel("Number actions"), Palette.secondary)
                },
            ) {
                // "Set as default" is hidden once the number is already the default, so the menu
                // never offers a no-op.
                if (bool(number, "is_default") != true) {
                    item("Set as default", Icon.star) { onSetDefault() }
                }
                item("Call forwarding", Icon.forward) { onForward() }
                // The divider sets the destructive release action apart from the others.
                divider()
                item("Release number", Icon.trash, danger = true) { onRelease() }
            }
        }

        // divider inset past the flag chip
        Box(modifier = Modifier.padding(start = Metrics.gutter + 48.dp).fillMaxWidth().height(0.5.dp).background(Palette.hairline))
    }
}

// Caller ID settings. Loads the saved settings and the numbers once, then shows the mode picker,
// the section for the selected mode and the fallback number picker.
@Composable
private fun CallerIdSettings() {
    // Stays true until both loads finish, and the form is skipped until then.
    val loading = remember { mutableStateOf(true) }
    val numbers = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Defaults to local presence until saved settings arrive, and keeps it when they can't be
    // read.
    val mode = remember { mutableStateOf("local_presence") }
    val autoPurchase = remember { mutableStateOf(false) }
    // Calls per rotation step, defaulting to 10 when no value is saved.
    val rotateEveryN = remember { mutableIntStateOf(10) }
    val fallback = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Both loads run in parallel. Numbers are written first, then the saved settings, and loading
    // is turned off only after both have been awaited.
    LaunchedEffect(Unit) {
        val presenceDeferred = async { loadPresence() }
        val numbersDeferred = async { loadNumbers() }
        writeNumbers(numbers, numbersDeferred.await())
        // When the settings can't be read, every field keeps its default, and only the numbers are
        // filled in.
        presenceDeferred.await()?.let { presence ->
            writeMode(mode, presence.str("callerIdMode") ?: "local_presence")
            writeAutoPurchase(autoPurchase, presence.bool("localPresenceAutoPurchase") == true)
            // A missing rotateEveryN falls back to the same 10 as the initial state.
            writeRotateEveryN(rotateEveryN, presence.int_("rotateEveryN") ?: 10)
            writeFallback(fallback, presence.str("defaultCallNumberId"))
        }
        writeLoading(loading, false)
    }
    // The skeleton replaces the whole form. The early return keeps the code below from composing
    // with defaults that may still change.
    if (readLoading(loading)) {
        SkeletonPulse {
            callerIdSkeleton()
        }
        return
    }
    // Only voice-capable numbers are offered for rotation and as the fallback caller ID.
    val voice = numbers.value.filter { it.capable("voice") }
    // An unknown saved mode falls back to the first entry, local presence, for the pill and detail
    // text. The visibility checks below compare readMode(mode), the raw value, instead.
    val current = callerIdModes.firstOrNull { it.value == readMode(mode) }
        ?: callerIdModes[0]
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Mode",
                style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.85f)),
            )
            // A pick updates local state first, then PATCHes callerIdMode. The local value is kept
            // even if the save fails.
            GlassMenu(trigger = { CallerIdModePill(current) }) {
                callerIdModes.forEach { option ->
                    item(
                        label = option.label,
                        icon = option.icon,
                        selected = option.value == readMode(mode),
                        onClick = {
                            writeMode(mode, option.value)
                            scope.updateCallerIdSettings(mapOf("callerIdMode" to option.value))
                        },
                    )
                }
            }
            Text(current.detail, style = Type.sans(11.sp, color = Palette.secondary))
        }
        // The auto-purchase section shows only for local presence and fades in and out when the
        // mode changes.
        AnimatedVisibility(
            visible = readMode(mode) == "local_presence",
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            CallerIdAutoPurchaseSection(scope, autoPurchase, numbers)
        }
        AnimatedVisibility(
            visible = readMode(mode) == "rotate",
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Rotation settings show only in "rotate" mode, inside a tinted well.
            WellBox {
                // The app's scope: the count's save on blur runs as another tab tapped at once takes this one away.
                CallerIdRotationContent(voice, rotateEveryN, AppSession.scope)(this)
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // In fixed mode this number is the only caller ID, hence "Call from"; in the other
            // modes it is a fallback.
            Text(
                if (readMode(mode) == "fixed") "Call from" else "Fallback number",
                style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.85f)),
            )
            GlassMenu(trigger = {
                CallerIdFallbackContent(voice, fallback)()
            }) {
                // The menu writes the same fallback state the trigger reads, so the trigger label
                // follows each pick.
                callerIdMenu(voice, fallback, scope)
            }
            // No hint in fixed mode. The text explains when the fallback is used in the other two
            // modes.
            if (readMode(mode) != "fixed") {
                Text(
                    if (readMode(mode) == "local_presence") {
                        "Used when no number matches the area code, including every call outside the US and Canada."
                    } else {
                        "Used for one-off calls outside the dialer, where there is nothing to rotate."
                    },
                    style = Type.sans(11.sp, color = Palette.secondary),
                )
            }
        }
    }
}

/**
 * Plain reader and writer pairs over MutableState. A write goes through state.value, so every
 * composable reading it recomposes.
 */
private fun isOn(state: MutableState<Boolean>): Boolean = state.value

private fun setOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isActive(state: MutableState<Boolean>): Boolean = state.value

private fun setActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun numbers(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value

private fun selectedName(state: MutableState<String?>): String? = state.value

private fun selectedId(state: MutableState<String?>): String? = state.value

/**
 * Reads the Int state through intValue, without boxing.
 */
private fun pending(state: MutableIntState): Int = state.intValue

/**
 * Writing null means no explicit selection, which the menus show as "Auto (first available)".
 */
private fun setSelectedId(state: MutableState<String?>, id: String?) {
    state.value = id
}

// The caller-ID settings' state readers and writers.
private fun readLoading(state: MutableState<Boolean>) = state.value
/**
 * Called once, after both caller-ID loads are awaited, to replace the skeleton with the form.
 */
private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMode(state: MutableState<String>) = state.value
private fun writeMode(state: MutableState<String>, value: String) { state.value = value }
/**
 * Replaces the caller-ID list in one write.
 */
private fun writeNumbers(state: MutableState<List<JsonObject>>, value: List<JsonObject>) { state.value = value }
private fun writeAutoPurchase(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Writes through intValue, matching the mutableIntStateOf holder.
 */
private fun writeRotateEveryN(state: MutableIntState, value: Int) { state.intValue = value }
private fun writeFallback(state: MutableState<String?>, value: String?) { state.value = value }

/** The saved caller-ID settings; null when they can't be read. */
private suspend fun loadPresence(): JsonObject? = fetchPhoneSettings() as? JsonObject

/** The workspace's numbers; empty when they can't be read. */
private suspend fun loadNumbers(): List<JsonObject> = fetchTwilioNumbers().objects()

/** Loads the numbers and the default SMS number id into non-null state. */
internal suspend fun loadNumbers(
    scope: CoroutineScope,
    numbers: MutableState<List<JsonObject>>,
    smsDefault: MutableState<String?>,
) {
    // A nullable holder seeded with the current list, so loadPhoneNumbers' fallback keeps this
    // list when the fetch fails.
    val held = mutableStateOf<List<JsonObject>?>(numbers.value)
    loadPhoneNumbers(scope, held, smsDefault)
    // Copies the result back as non-null, so an empty result becomes an empty list.
    numbers.value = held.value.orEmpty()
}

/**
 * Same as loadNumbers, under a shorter name.
 */
internal suspend fun load(scope: CoroutineScope, numbers: MutableState<List<JsonObject>>, smsDefault: MutableState<String?>) =
    loadNumbers(scope, numbers, smsDefault)

/** Saves a caller-ID setting, fire and forget. */
internal fun CoroutineScope.updateCallerIdSettings(patch: Map<String, Any?>) = updatePhoneSettings(this, patch)

/**
 * The same fire-and-forget save as updateCallerIdSettings, taking the scope as an argument instead
 * of a receiver.
 */
internal fun callerIdSettingsUpdate(scope: CoroutineScope, patch: Map<String, Any?>) = updatePhoneSettings(scope, patch)

/**
 * Gives the same label the caller-ID menu uses: friendly name first, then the formatted number.
 */
internal fun voiceLabel(number: JsonObject): String = callerIdLabel(number)

/** The caller-ID form's outline while its settings load. */
@Composable
private fun callerIdSkeleton() {
    // Thin 10dp bars stand in for text lines, and 38dp bars match the height of capsule triggers
    // such as SelectPill.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SkelLine(40.dp, 10.dp)
        SkelLine(220.dp, 38.dp)
        SkelLine(260.dp, 10.dp)
        SkelLine(90.dp, 10.dp)
        SkelLine(180.dp, 38.dp)
    }
}

/** The Numbers screen's Caller ID tab. */
@Composable
private fun CallerIdTab() {
    // The gutter is applied here, so CallerIdSettings itself lays out without side padding.
    Column(Modifier.padding(horizontal = Metrics.gutter)) { CallerIdSettings() }
}

/**
 * The Numbers screen's Texting tab. [smsDefault] is the sender's phone number; the picker works
 * on ids, so the pick is handed on as the picked number's phone_number.
 */
@Composable
private fun TextingTab(numbers: List<JsonObject>, smsDefault: String?, onPick: (String?) -> Unit) {
    SectionCard("Texting", "Which number your outbound texts are sent from.") {
        // Maps the phone number to an id on the way in and back to a phone number on the way out.
        // For example, a default of "+15551234567" selects the row with that phone_number. Picking
        // another row hands back its phone_number, and a default that matches no row shows as
        // "Auto".
        Texting(numbers, numbers.firstOrNull { str(it, "phone_number") == smsDefault }?.let { str(it, "id") }) { id ->
            onPick(numbers.firstOrNull { str(it, "id") == id }?.let { str(it, "phone_number") })
        }
    }
}

/** Fire-and-forget PATCH of /api/profile/phone-settings; failures are ignored. */
private fun updatePhoneSettings(scope: CoroutineScope, patch: Map<String, Any?>) = scope.launch {
    // Returns the launched Job. An exception from the PATCH is caught by runCatching and dropped,
    // so callers never see a failure.
    runCatching { Api.patchJson("/api/profile/phone-settings", patch) }
}

/**
 * Same rule as label(): friendly name, else the formatted phone number.
 */
private val callerIdLabel: (JsonObject) -> String = { number ->
    str(number, "friendly_name") ?: PhoneFormat.display(str(number, "phone_number").orEmpty())
}

/** Caller-ID menu items: "auto" plus one per number; picking one saves it as the default. */
private fun MenuScope.callerIdMenu(
    numbers: List<JsonObject>,
    selection: MutableState<String?>,
    scope: CoroutineScope,
) {
    // "Auto" clears the local pick and sends a null defaultCallNumberId.
    item("Auto (first available)", selected = selectedId(selection) == null) {
        setSelectedId(selection, null); updatePhoneSettings(scope, mapOf("defaultCallNumberId" to null))
    }
    for (n in numbers) {
        val id = str(n, "id")
        // A number is shown as selected when its id equals the held id. Picking it updates local
        // state before the save is launched.
        item(callerIdLabel(n), selected = selectedId(selection) == id) {
            setSelectedId(selection, id); updatePhoneSettings(scope, mapOf("defaultCallNumberId" to id))
        }
    }
}

/** A capsule dropdown trigger: optional icon, the text and a chevron. */
@Composable
fun SelectPill(text: String, leadingIcon: Icon? = null) {
    // Its 38dp height matches the other capsule triggers and the 38dp skeleton bars.
    Row(
        Modifier.height(38.dp).clip(capsule)
            .background(Palette.searchFill).border(1.dp, Palette.searchBorder, capsule)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon slot is left out entirely when leadingIcon is null, rather than leaving a gap.
        leadingIcon?.let { IconView(it, 14.dp, tint = Palette.secondary) }
        Text(text, maxLines = 1, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        IconView(Icon.chevronDown, 11.dp, tint = Palette.secondary)
    }
}

/** A lightly tinted, bordered, continuous-cornered container for grouped content. */
@Composable
internal fun WellBox(content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background and border, so both follow the 16dp continuous corners; the
    // padding then insets the content.
    Column(
        Modifier.fillMaxWidth()
            .clip(ContinuousShape(16.dp))
            .background(Palette.ink.copy(alpha = 0.03f))
            .border(1.dp, Palette.hairline.copy(alpha = 0.6f), ContinuousShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content,
    )
}

/** The quiet accent toggle. */
@Composable
fun BrandSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // The haptic fires before onChange, so it plays even if the caller ignores the new value.
    Switch(
        checked = checked,
        onCheckedChange = { Haptic.selection(); onChange(it) },
        colors = SwitchDefaults.colors(
            checkedThumbColor = androidx.compose.ui.graphics.Color.White, checkedTrackColor = Palette.sage,
            checkedBorderColor = androidx.compose.ui.graphics.Color.Transparent,
            uncheckedThumbColor = androidx.compose.ui.graphics.Color.White, uncheckedTrackColor = Palette.oat,
            uncheckedBorderColor = androidx.compose.ui.graphics.Color.Transparent,
        ),
    )
}

// Sheet for choosing where calls to a number are forwarded.
@Composable
private fun ForwardingSheet(
    number: JsonObject, saved: () -> Unit, onDismiss: () -> Unit,
) {
    // Seeded once from the number with no remember key. Reopening the sheet for a number reads its
    // current fields because the sheet leaves composition when forwarding is null.
    val modeState = remember { mutableStateOf(number.str("forward_mode") ?: "off") }
    val forwardToState = remember { mutableStateOf(number.str("forward_to").orEmpty()) }
    // A missing forward_timeout starts at 20.
    val timeoutState = remember { mutableIntStateOf(number.int_("forward_timeout") ?: 20) }
    val savingState = remember { mutableStateOf(false) }
    // Some states are used through delegates here and also passed whole to ForwardingSheetContent
    // and saveForwarding, so every reader shares one value.
    var mode by modeState
    val forwardTo by forwardToState
    var saving by savingState
    val scope = rememberCoroutineScope()
    StandardSheet(onDismiss) {
        SheetHeader("Call forwarding", onClose = onDismiss)
        Column(
            Modifier
                .padding(horizontal = Metrics.gutter)
                .padding(top = 12.dp, bottom = 16.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val line = number.str("phone_number")
            Text("Where calls to ${PhoneFormat.display(line.orEmpty())} should ring.",
                style = Type.sans(14.sp, color = Palette.secondary))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each Triple is the stored mode value, the title and the hint. The value is what
                // gets compared with mode and saved.
                listOf(
                    Triple("off", "Off", "Ring the app only"),
                    Triple("always", "Always", "Send every call to my cellphone"),
                    Triple("no-answer", "No answer", "Forward if the app doesn't pick up"),
                ).forEach { (value, label, hint) ->
                    Row(
                        Modifier.fillMaxWidth().keyPress { Haptic.selection(); mode = value },
                        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Radio(mode == value)
                        Column {
                            Text(label, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                            Text(hint, style = Type.sans(13.sp, color = Palette.secondary))
                        }
                    }
                }
            }
            // The target and timeout fields are hidden when forwarding is off.
            AnimatedVisibility(mode != "off", enter = fadeIn(), exit = fadeOut()) {
                ForwardingSheetContent(forwardToState, modeState, timeoutState)
            }
            // Saving is allowed when forwarding is off, or when a target number has been entered.
            InkButton(
                if (saving) "Saving..." else "Save",
                isEnabled = mode == "off" || forwardTo.isNotEmpty(),
                waiting = saving,
            ) {
                // saving is set before the coroutine starts, so the button shows "Saving..." and
                // its waiting state on the same frame as the tap.
                saving = true
                scope.launch { saveForwarding(number, saved, onDismiss, forwardToState, modeState, timeoutState, savingState) }
            }
        }
    }
}

@Composable
private fun Radio(selected: Boolean) {
    // A selected radio is a filled disc; an unselected one is a faint ring with a clear centre.
    Box(
        Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (selected) Palette.ink else Color.Transparent)
            .then(if (!selected) Modifier.border(1.5.dp, Palette.ink.copy(alpha = 0.25f), CircleShape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The small inner dot uses onInk so it stays visible on the filled disc.
        if (selected) Box(Modifier.size(8.dp).background(Palette.onInk, CircleShape))
    }
}

/**
 * Pill with minus and plus buttons that change [value] by [step], kept within [min]..[max].
 */
@Composable
fun Stepper(value: Int, min: Int, max: Int, step: Int, onChange: (Int) -> Unit) {
    // Each tap moves by step and is clamped into min..max. For example, with min 10 and step 5,
    // pressing minus at 18 gives 13, and at 12 gives 10, not 7.
    Row(
        Modifier.height(34.dp).clip(capsule).background(Palette.ink.copy(0.06f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(44.dp, 34.dp).keyPress(value > min, true) { onChange((value - step).coerceAtLeast(min)) },
            contentAlignment = Alignment.Center,
        ) { IconView(Icon.minus, 14.dp) }
        // A thin hairline separates the minus and plus targets.
        Box(Modifier.width(1.dp).height(18.dp).background(Palette.hairline))
        Box(
            Modifier.size(44.dp, 34.dp).keyPress(value < max, true) { onChange((value + step).coerceAtMost(max)) },
            contentAlignment = Alignment.Center,
        ) { IconView(Icon.plus, 14.dp) }
    }
}

// ---------------------------------------------------------------------- Add-number sheet

@Composable
private fun ImportNumberSheet(added: () -> Unit, onDismiss: () -> Unit) {
    // The whole flow lives in one sheet: enter a number, get the verification call,
    // show the code.
    val valueState = remember { mutableStateOf("") }
    // Stays true while the verification request runs, driving the button's waiting state.
    val busyState = remember { mutableStateOf(false) }
    // null while the number is being entered. Once set, the sheet switches to showing the code.
    val codeState = remember { mutableStateOf<String?>(null) }
    // The message shown under the field; it is cleared on each new attempt.
    val errorState = remember { mutableStateOf<String?>(null) }
    var value by valueState
    var busy by busyState
    val code by codeState
    var error by errorState
    val scope = rememberCoroutineScope()

    StandardSheet(onDismiss = onDismiss) {
        SheetHeader("Add your number", onDismiss)
        Column(
            modifier = Modifier
                .padding(horizontal = Metrics.gutter)
                .padding(top = 12.dp, bottom = 20.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Register your personal or business number as a caller ID. You'll " +
                    "receive a verification call with a code.",
                style = Type.sans(14.sp, color = Palette.secondary),
            )

            // A local copy lets the code smart-cast to non-null in this branch.
            val verifyCode = code
            if (verifyCode != null) {
                // Stage 2: the keypad code.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(ContinuousShape(18.dp))
                        .background(Palette.ink.copy(alpha = 0.05f))
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Your verification code",
                        style = Type.sans(14.sp, FontWeight.Medium, color = Palette.ink),
                    )
                    Text(
                        verifyCode,
                        style = Type.sans(36.sp, FontWeight.Bold, color = Palette.ink)
                            .copy(letterSpacing = 6.sp),
                    )
                    Text(
                        "Answer the incoming call and enter this code on your phone's keypad.",
                        style = Type.sans(13.sp, color = Palette.secondary),
                        textAlign = TextAlign.Center,
                    )
                }
                // "Done" only closes the sheet.
                InkButton("Done", onClick = { onDismiss() })
            } else {
                // Stage 1: the number to ring.
                BrandField(
                    value,
                    { value = it },
                    placeholder = "+1 (555) 123-4567",
                    keyboardType = KeyboardType.Phone,
                )
                Text(
                    "We'll call this number with a verification code. Answer the call " +
                        "and enter the code on your keypad.",
                    style = Type.sans(12.sp, color = Palette.secondary),
                )
                error?.let {
                    Text(it, style = Type.sans(13.sp, color = Palette.danger))
                }
                // The button is disabled until some non-blank text is entered.
                InkButton(
                    title = if (busy) "Calling..." else "Verify and add number",
                    isEnabled = value.isNotBlank(),
                    waiting = busy,
                    onClick = {
                        busy = true
                        error = null
                        // The number goes in as sent; a pending verification shows its code here.
                        scope.launch { importNumber(valueState, codeState, errorState, busyState, added, onDismiss) }
                    },
                )
            }
        }
    }
}
