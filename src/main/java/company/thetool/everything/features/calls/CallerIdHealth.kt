/*
 * Shows how the workspace's calling numbers fare against carrier spam labelling, and lets the user
 * change the monitoring settings and trigger registration actions. The screen keeps four pieces of
 * state: the loaded health payload, a busy key naming the action in progress, optimistic switch
 * overrides, and the number whose test-call sheet is open. `load` fills the payload on first show
 * and on pull-to-refresh. Every action launches a helper that receives the same busy, overrides
 * and data states. Each card below the settings reads its own slice of that payload, and the
 * test-call sheet is composed outside the scrolling column.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.bool
import company.thetool.everything.data.double_
import company.thetool.everything.data.obj
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.SkelTrail
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.draw.clip
import company.thetool.everything.ui.kit.ContinuousShape
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.capsule
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.CircleShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.ItemPill
import kotlinx.serialization.json.JsonArray
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.data.Dates
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.ui.platform.LocalContext
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.StatusPalette

@Composable
fun CallerIdHealth(bottom: Dp) {
  // The whole health payload; null until the first load completes, which is when skeleton rows
  // stand in for the content.
  val data = remember { mutableStateOf<JsonObject?>(null) }
  // Busy key compared against strings such as "refresh", "register", "business", "shaken" or
  // "label-<id>", so each button shows progress only for its own action.
  val busy = remember { mutableStateOf<String?>(null) }
  // Optimistic switch values keyed by settings key; while present they win over the server value
  // in isOn.
  val overrides = remember { mutableStateMapOf<String, Boolean>() }
  // Number whose test-call sheet is open; null keeps the sheet hidden.
  val labelFor = remember { mutableStateOf<JsonObject?>(null) }
  val scope = rememberCoroutineScope()
  val nav = LocalNav.current
  // Keyed on Unit, so the initial load runs once per entry into composition; later reloads come
  // from pull-to-refresh.
  LaunchedEffect(Unit) { load(overrides, data) }

  // Writes the override before the request so the switch flips at once, then sends {"settings":
  // {key: value}}. If patch reports failure, the override is dropped and the switch falls back to
  // the server value. For example, turning "notify" off and getting false back makes isOn read
  // settings.notify again.
  fun toggle(key: String, value: Boolean) {
    overrides[key] = value
    scope.launch {
      val ok = patch(busy, overrides, data, mapOf("settings" to mapOf(key to value)), "settings")
      if (!ok) overrides.remove(key)
    }
  }

  // An override takes precedence; otherwise only an explicit true in settings counts as on. With
  // settings null and no override, every switch reads off.
  fun isOn(settings: JsonObject?, key: String): Boolean =
    overrides[key] ?: (bool(settings, key) == true)

  PullRefresh(onRefresh = { load(overrides, data) }) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(top = 4.dp, bottom = bottom + 20.dp)) {
      Column(Modifier.padding(horizontal = Metrics.gutter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
          Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Caller ID health", style = Type.sans(16.sp, FontWeight.SemiBold, Palette.ink))
            Text(
              "Whether your numbers are showing up as spam. The score watches each number's answer rate against its own history and your other numbers; a flagged number is paused for rotation when another can take its calls.",
              style = Type.sans(13.sp, color = Palette.secondary, lineHeight = 18.sp),
            )
          }
          // Only busy == "refresh" disables this button and changes its label; other busy actions
          // leave it clickable.
          Spacer(Modifier.size(10.dp))
          SmallOutline(
            if (busy.value == "refresh") "Recomputing..." else "Recompute",
            Icon.refresh,
            enabled = busy.value != "refresh",
          ) { scope.launch { CallerIdHealthRefresh(busy, overrides, data)(this) } }
        }

        // A null root means nothing has loaded yet, so skeleton rows stand in for the switches.
        val root = data.value
        if (root == null) {
          SkelRows(4, lead = SkelLead.None, trail = SkelTrail.Toggle, lines = 2, hPad = 0.dp)
        } else {
          val settings = obj(root, "settings")
          // A missing rate falls back to 0.0, which would print as "$0.00" in the add-on text.
          val rate = double_(root, "monitorRatePerMonth") ?: 0.0
          // Locale.US keeps the decimal point fixed, so a rate of 1.5 reads "add-on, $1.50 per
          // active number per month, billed daily as used".
          val billing = if (bool(root, "billingExempt") == true) {
            "included in your plan"
          } else {
            "add-on, $" + String.format(Locale.US, "%.2f", rate) + " per active number per month, billed daily as used"
          }
          // The sources line goes through isOn, so a pending monitoring override changes it
          // immediately. With monitoring on, probeProvider "manual" and hiya true, it reads "test
          // calls you record + Hiya".
          val sources = if (!isOn(settings, "monitoring")) {
            "test calls you record (monitoring off)"
          } else {
            (str(root, "probeProvider") ?: "").let { if (it == "manual") "test calls you record" else it } +
              if (bool(root, "hiya") == true) " + Hiya" else ""
          }
          Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            ToggleRow("Auto-pause a flagged number", isOn(settings, "autoPause")) { toggle("autoPause", it) }
            ToggleRow("Alert owners and admins", isOn(settings, "notify")) { toggle("notify", it) }
            ToggleRow("Register numbers automatically", isOn(settings, "autoRegister")) { toggle("autoRegister", it) }
            // The monitoring switch is the only one with a hint, which carries the billing text
            // computed above.
            ToggleRow("Carrier label monitoring", isOn(settings, "monitoring"), billing) { toggle("monitoring", it) }
            Text("Label sources: $sources", style = Type.sans(12.sp, color = Palette.secondary))
          }

          // Only voice numbers carry a caller-ID label; numbers without capabilities count as voice.
          val numbers = objects(root["numbers"]).filter { bool(obj(it, "capabilities"), "voice") != false }
          if (numbers.isEmpty()) {
            Text("No calling numbers yet.", style = Type.sans(14.sp, color = Palette.secondary))
          } else {
            // Each card gets busy as a non-null string. "Check now" and onRecord open the
            // test-call sheet for that number by setting labelFor.
            numbers.forEach { n ->
              NumberCard(
                n,
                busy = busy.value.orEmpty(),
                onPatch = { body, key -> scope.launch { CallerIdHealthPatch(body, key, busy, overrides, data)(this) } },
                onRecord = { labelFor.value = n },
              )
            }
          }

          // Receives the whole payload. The second lambda navigates to the workspace settings
          // anchor when business details are incomplete.
          BusinessCard(root, busy.value, { body, key -> scope.launch { CallerIdHealthPatchSecond(body, key, busy, overrides, data)(this) } }, {
            nav.open("/settings?tab=workspace&anchor=business-registration")
          })

          // The SHAKEN/STIR card shows progress only while busy is exactly "shaken".
          ShakenCard(obj(root, "shaken"), busy.value == "shaken") {
            scope.launch { CallerIdHealthShaken(busy, overrides, data)(this) }
          }

          // Only the first eight events are shown. Names are resolved against the voice-filtered
          // numbers, so an event for any other number shows no name.
          val events = objects(root["events"])
          if (events.isNotEmpty()) {
            ActivityCard(events.take(8), numbers)
          }

          StayingOffCard(obj(root, "links"))
        }
      }
    }
  }

  // The sheet sits outside PullRefresh, so it is independent of scrolling. Its save shows progress
  // while busy equals "label-" plus the number's id, and dismissing clears labelFor.
  labelFor.value?.let { status ->
    TestCallSheet(
      n = status,
      busy = busy.value == "label-${str(status, "id")}",
      save = { carrier, label -> scope.launch { CallerIdHealthLabel(status, carrier, label, busy, overrides, data, labelFor)(this) } },
      onDismiss = { labelFor.value = null },
    )
  }
}

// A switch with a label and an optional hint line underneath.
@Composable
private fun ToggleRow(
    label: String,
    checked: Boolean,
    hint: String? = null,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BrandSwitch(checked, onCheckedChange)
        // The Row aligns to the top, so this 5dp offset moves the label down relative to the
        // switch.
        Column(Modifier.padding(top = 5.dp)) {
            Text(label, style = Type.sans(14.sp, color = Palette.ink))
            if (hint != null) {
                Text(hint, style = Type.sans(12.sp, color = Palette.secondary))
            }
        }
    }
}

// Rounded, bordered container; the border turns to the danger colour when [danger] is set.
@Composable
private fun HealthBox(
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip and border use the same 14dp shape so the fill stays inside the rounded outline.
    // Padding comes last, so content is inset within the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(ContinuousShape(14.dp))
            .background(Palette.searchFill)
            .border(
                1.dp,
                if (danger) Palette.danger.copy(alpha = 0.4f) else Palette.searchBorder.copy(alpha = 0.6f),
                ContinuousShape(14.dp),
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * Compact 32dp pill button. Clicks pass only when enabled and not loading. The icon and text turn
 * tertiary only when disabled, while loading just hands the flag to ShimmerText. Callers may pass
 * the parameters positionally: label, icon, loading, enabled.
 */
@Composable
internal fun SmallOutline(
    label: String,
    icon: Icon? = null,
    loading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val shape = capsule
    Row(
        modifier = Modifier
            .height(32.dp)
            .clip(shape)
            .border(1.dp, Palette.hairline, shape)
            .keyPress(enabled && !loading, true) { onClick() }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) IconView(icon, 13.dp, tint = if (enabled) Palette.ink else Palette.tertiary)
        ShimmerText(label, Type.sans(13.sp, FontWeight.Medium, if (enabled) Palette.ink else Palette.tertiary), loading)
    }
}

/**
 * Controlled checkbox: it draws from [peel] alone and reports the flipped value through
 * onPeelChange, so the caller must store the new value for the tick to change.
 */
@Composable
internal fun Checkbox(peel: Boolean, text: String, enabled: Boolean = true, onPeelChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.keyPress(enabled = enabled) { checkboxChanged(onPeelChange, peel) },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .padding(top = 1.dp)
                .size(18.dp)
                .clip(ContinuousShape(5.dp))
                .background(if (peel) Palette.ink else Color.Transparent)
                .border(1.5.dp, if (peel) Palette.ink else Palette.ink.copy(alpha = 0.3f), ContinuousShape(5.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The check mark is drawn only when ticked, in the on-ink colour over the filled box.
            if (peel) IconView(Icon.check, 11.dp, tint = Palette.onInk)
        }
        Text(
            text = text,
            style = Type.sans(12.sp, color = Palette.secondary)
        )
    }
}

/**
 * Plays the selection haptic first, then passes the negation of the current value, so the callback
 * receives the new state.
 */
private fun checkboxChanged(onChange: (Boolean) -> Unit, checked: Boolean) {
    Haptic.selection(); onChange(!checked)
}

/** The status breakdown for one outbound number. */
@Composable
private fun NumberCard(
    numberJson: JsonObject,
    busy: String,
    onPatch: (Map<String, Any?>, String) -> Unit,
    onRecord: () -> Unit,
) {
    // A missing id becomes an empty string, which is then used both in the request body and as the
    // busy key.
    val id = str(numberJson, "id") ?: ""
    val rep = obj(numberJson, "reputation")
    // A number with no reputation object or no status is treated as healthy, which also hides the
    // reasons list.
    val status = str(rep, "status") ?: "healthy"
    val m = obj(rep, "metrics")
    // Only an explicit true counts as paused. That drives the danger border, the Paused pill, the
    // reason text and the pause/resume menu label.
    val paused = bool(numberJson, "reputation_paused") == true

    HealthBox(danger = paused) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(10.dp).background(CallsHealth.statusDot(status), CircleShape))
            Text(CallsHealth.name(numberJson), maxLines = 1, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
            // The formatted phone number appears beside the name only when a friendly name is
            // present.
            if (str(numberJson, "friendly_name") != null) {
                Text(PhoneFormat.display(str(numberJson, "phone_number") ?: ""), maxLines = 1, style = Type.sans(13.sp, color = Palette.secondary))
            }
            if (bool(numberJson, "is_default") == true) {
                Text("DEFAULT", style = Type.sans(10.sp, color = Palette.secondary).copy(letterSpacing = 0.5.sp))
            }
            Spacer(Modifier.weight(1f))
            if (paused) ItemPill("Paused", Palette.danger, height = 22.dp)
        }
        Text(CallsHealth.summary(numberJson), style = Type.sans(12.sp, color = Palette.secondary))
        // Why, when it isn't healthy.
        if (m != null && bool(m, "insufficient") != true && status != "healthy") {
            (m["reasons"] as? JsonArray)?.forEach {
                // Shown only when metrics exist, are not marked insufficient and the status is not
                // healthy. toString on a JSON string element keeps its quotes, so the trim turns
                // "\"low answer rate\"" into low answer rate.
                Text("• ${it.toString().trim('"')}", style = Type.sans(12.sp, color = Palette.secondary))
            }
        }
        if (paused) {
            str(numberJson, "reputation_paused_reason")?.let {
                Text(it, style = Type.sans(12.sp, color = Palette.danger))
            }
        }
        // Controls.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            NumberCardFlowContent(numberJson, onRecord)(this)
            ActionMenu(
                color = Palette.secondary,
                items = listOf(
                    ActionMenuItem("Check now") { onRecord() },
                ),
            )
        }
        FlowRow(
            Modifier.padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            NumberCardActions(paused, busy, id, onPatch, numberJson)(this)
            // Sends phoneNumberId with "pause" or "resume", picked from the current paused flag,
            // and uses the number's id as the busy key.
            ActionMenu(
                color = Palette.secondary,
                items = listOf(
                    ActionMenuItem(if (paused) "Resume calling" else "Pause calling") { onPatch(mapOf("phoneNumberId" to id, "action" to if (paused) "resume" else "pause"), id) },
                ),
            )
        }
    }
}

// Sheet for recording what a carrier's phone showed for a test call from this number:
// a carrier picker, a field for the shown label and the save button.
// An empty label is saved as null, meaning a clean caller ID.
@Composable
private fun TestCallSheet(
    n: JsonObject,
    busy: Boolean,
    save: (carrier: String, label: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Plain remember keys, so the picker starts at "verizon" and the field starts empty each time
    // the sheet enters composition.
    var carrier by remember { mutableStateOf("verizon") }
    var label by remember { mutableStateOf("") }
    StandardSheet(onDismiss = onDismiss) {
        SheetHeader(
            title = "Record a test call",
            onClose = onDismiss,
        )
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 20.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = CallsHealth.name(n),
                style = Type.sans(15.sp, FontWeight.Medium, Palette.Ink),
            )
            Text(
                text = "Call a phone on the carrier from this number and type what its screen showed. Leave empty for a clean caller ID.",
                style = Type.sans(13.sp, color = Palette.Secondary),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlassMenu(
                    trigger = { CarrierTrigger(carrier) },
                ) {
                    CallsHealth.carriers.forEach { (key, name) ->
                        item(name, selected = carrier == key, onClick = { carrier = key })
                    }
                }
                BrandField(
                    value = label,
                    onValue = { label = it },
                    placeholder = "e.g. Spam Likely",
                    modifier = Modifier.weight(1f),
                )
            }
            // The label is trimmed before the empty check, so whitespace-only input is also saved
            // as null.
            InkButton(
                if (busy) "Saving..." else "Save",
                waiting = busy,
                onClick = { save(carrier, label.trim().ifEmpty { null }) },
            )
        }
    }
}

/**
 * Free Caller Registry card. [number] is the full payload, from which settings.business and the
 * first fcr record are read, and onPatch is called with the busy keys "register" and "business".
 */
@Composable
private fun BusinessCard(
    number: JsonObject,
    busy: String?,
    onPatch: (Map<String, Any>, String) -> Unit,
    openWorkspace: () -> Unit,
) {
    val settings = obj(number, "settings")
    val business = obj(settings, "business")
    // All ten fields must be present for the details to count as filled; any missing one switches
    // the card to the registration prompt.
    val filled = listOf(
        "legalName", "website", "street", "city", "state", "zip",
        "contactName", "contactEmail", "contactPhone", "category",
    ).all { str(business, it) != null }
    // Only the first registry record is considered.
    val fcr = objects(number["fcr"]).firstOrNull()
    // Reset whenever the saved attestation changes.
    var attested by remember(str(business, "attestedAt")) {
        // Starts from whether attestedAt is saved; local ticks persist until that saved value
        // changes and re-keys the state.
        mutableStateOf(str(business, "attestedAt") != null)
    }
    // Precedence: a registry record wins, then missing details, then a saved attestation, then the
    // default prompt. Only "failed" marks the text as an error, and an unknown record status
    // yields empty text that is then hidden.
    val (detail, bad) = when {
        fcr != null -> when (str(fcr, "status")) {
            "submitted" -> {
                // The count drives the plural: one number gives "Registered 1 number on …", three
                // give "Registered 3 numbers on …", and a missing list counts as zero.
                val n = (fcr["numbers"] as? JsonArray)?.size ?: 0
                Pair(
                    "Registered $n number${if (n != 1) "s" else ""} on ${day(str(fcr, "submitted_at"))}" +
                        (str(fcr, "registry_id")?.let { " \u00b7 registry ID $it" } ?: "") +
                        ". First Orion, Hiya and TNS each confirm by email.",
                    false,
                )
            }
            "code_sent" -> Pair(
                "Verification code sent to ${str(fcr, "contact_email") ?: ""}; the sweep reads it from " +
                    "that inbox and submits within the hour.",
                false,
            )
            "failed" -> Pair("Last attempt failed: ${str(fcr, "last_error") ?: ""}. Retries tomorrow.", true)
            else -> Pair("", false)
        }
        !filled -> Pair(
            "Tells Verizon, AT&T and T-Mobile's spam engines that your numbers belong to a real " +
                "business. It needs your business registration first.",
            false,
        )
        str(business, "attestedAt") != null -> Pair(
            "Attested; every US number registers on the next sweep, and numbers you buy later follow.",
            false,
        )
        else -> Pair(
            "Your business registration fills this in. Tick the attestation and registration " +
                "runs on its own.",
            false,
        )
    }
    HealthBox {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                "Free Caller Registry",
                style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                modifier = Modifier.weight(1f).padding(top = 5.dp),
            )
            if (filled) {
                // Enabled only once attestedAt is saved, not merely after a local tick, and shows
                // progress while busy is "register".
                SmallOutline(
                    if (busy == "register") "Registering..." else "Register now",
                    null,
                    busy == "register",
                    str(business, "attestedAt") != null,
                ) {
                    onPatch(mapOf("action" to "register_now"), "register")
                }
            } else {
                // With incomplete details, the only action is navigation to the workspace
                // settings.
                SmallOutline("Register your business") { openWorkspace() }
            }
        }
        if (detail.isNotEmpty()) {
            Text(detail, style = Type.sans(12.sp, color = if (bad) Palette.danger else Palette.secondary))
        }
        if (filled) {
            // Missing fields print as blanks, and the text is capped at two lines.
            Text(
                "${str(business, "legalName") ?: ""} \u00b7 ${str(business, "street") ?: ""}, " +
                    "${str(business, "city") ?: ""} ${str(business, "state") ?: ""} ${str(business, "zip") ?: ""} \u00b7 " +
                    "${str(business, "contactName") ?: ""}, ${str(business, "contactEmail") ?: ""}",
                maxLines = 2,
                style = Type.sans(12.sp, color = Palette.secondary),
            )
            // Disabled while the business patch is running. Ticking updates the local state first,
            // then sends the attested flag nested under settings.business.
            Checkbox(
                attested,
                "I'm authorised to submit this business for registration, this business makes " +
                    "calls from these numbers itself (not on behalf of another business), they " +
                    "are not used to violate consumer-protection law, and the details are accurate.",
                enabled = busy != "business",
            ) { next ->
                attested = next
                onPatch(
                    mapOf("settings" to mapOf("business" to mapOf("attested" to next))),
                    "business",
                )
            }
        }
    }
}

/** A carrier picker's trigger: the picked carrier's name in a select pill. */
@Composable
private fun CarrierTrigger(carrier: String) = TestCallCarrierPill(carrier)()

internal fun setHealthState(state: MutableState<JsonObject?>, health: JsonObject) {
    state.value = health
}

internal fun setMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

/** Formats a timestamp as "MMM d, yyyy" in the device timezone; empty when it doesn't parse. */
private fun day(iso: String?): String {
    val instant = Dates.parse(iso) ?: return ""
    // The pattern uses Locale.US, so month names are English on every device, and the date is
    // shown in the device zone.
    return DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
        .format(instant.atZone(ZoneId.systemDefault()))
}

/**
 * SHAKEN/STIR attestation card: shows the registration status, attached numbers,
 * submission date and last error, with a register/resubmit action.
 */
@Composable
private fun ShakenCard(shaken: JsonObject?, busy: Boolean, register: () -> Unit) {
    // A null shaken object or a missing status reads as "draft".
    val status = shaken.str("status") ?: "draft"
    // Unknown statuses fall back to the raw status string as the label.
    val label = CallsHealth.shakenLabel[status] ?: status
    val attached = (shaken?.get("assigned_number_sids") as? JsonArray)?.size ?: 0
    // With one number this reads " · 1 number attached", with three " · 3 numbers attached", and
    // with zero it is empty.
    val numbers = if (attached > 0) " \u00b7 $attached number${if (attached == 1) "" else "s"} attached" else ""
    val submitted = shaken.str("submitted_at")?.let { " \u00b7 submitted ${day(it)}" }.orEmpty()
    // Approved wins over an existing trust product, so an approved profile always shows "Approved"
    // even when a trust_product_sid is present.
    val cta = when {
        status == "twilio-approved" -> "Approved"
        shaken.str("trust_product_sid") != null -> "Resubmit" // a trust product already exists
        else -> "Register SHAKEN/STIR"
    }
    HealthBox {
        Row(verticalAlignment = Alignment.Top) {
            Text("SHAKEN/STIR attestation", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), modifier = Modifier.weight(1f).padding(top = 5.dp))
            // The button stays visible but is disabled once the profile is approved or under review.
            SmallOutline(cta, loading = busy, enabled = status !in setOf("twilio-approved", "pending-review", "in-review"), onClick = { register() })
        }
        Text(label + numbers + submitted, style = Type.sans(12.sp, color = Palette.secondary))
        // The last error is shown whatever the status, including after approval.
        shaken.str("last_error")?.let { Text(it, style = Type.sans(12.sp, color = Palette.danger)) }
        Text("Registers your business profile and every calling number with Twilio's Trust Hub so calls go out signed at A level, the strongest signal the carriers' spam engines read. Once your business is registered (Settings > Workspace > Business registration) this runs on its own, and numbers you buy later are attached automatically; the button just does it now.", style = Type.sans(12.sp, color = Palette.secondary))
    }
}

/** Lists the health events, each with its time, label, number and detail. */
@Composable
private fun ActivityCard(events: List<JsonObject>, numbers: List<JsonObject>) {
    HealthBox {
        Text("Activity", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        // The formatter is built once per composition and shared by every row.
        val fmt = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)
        events.forEach { e ->
            val kind = e.str("kind").orEmpty()
            // Risk is checked before good when picking the pill colour; kinds that match neither
            // get no colour.
            val risk = CallsHealth.matches(kind, "flagged|paused|rejected")
            val good = CallsHealth.matches(kind, "recovered|approved|resumed")
            // Events without a number id, or whose id isn't among the passed numbers, show no name
            // prefix.
            val number = e.str("phone_number_id")?.let { pid -> numbers.firstOrNull { n -> n.str("id") == pid } }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An unparseable or missing created_at leaves the time text empty.
                    val t = Dates.parse(e.str("created_at"))?.atZone(java.time.ZoneId.systemDefault())?.let(fmt::format).orEmpty()
                    Text(t, style = Type.sans(11.sp, color = Palette.secondary))
                    ItemPill(CallsHealth.eventLabel[kind] ?: kind, when { risk -> Palette.danger; good -> StatusPalette.success; else -> null }, height = 22.dp)
                }
                val who = number?.let { CallsHealth.name(it) + " · " }.orEmpty()
                // Events without an actor_id are marked automatic. A named number with detail
                // "flagged" reads "<name> · flagged · automatic".
                val auto = if (e.str("actor_id") == null) " · automatic" else ""
                Text(who + e.str("detail").orEmpty() + auto, style = Type.sans(12.sp, color = Palette.secondary))
            }
        }
    }
}

/** Advice on keeping numbers off spam lists, with the links found in [links]. */
@Composable
private fun StayingOffCard(links: JsonObject?) {
    // Resolves to null when the context is not a MainActivity; that value is handed on to the link
    // row.
    val activity = LocalContext.current as? MainActivity
    HealthBox {
        Text("Staying off the lists", style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
        Text(
            "Register every number with the Free Caller Registry, which feeds Hiya, TNS and First Orion at once, and set up SHAKEN/STIR in Twilio Trust Hub for A-level attestation. Keep any one number under about 100 calls a day. A labelled number is disputed at Hiya, TNS and First Orion.",
            style = Type.sans(12.sp, color = Palette.secondary),
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            StayingOffLinks(links, activity)(this)
        }
    }
}
