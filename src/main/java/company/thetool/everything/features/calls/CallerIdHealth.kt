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

@Composable
fun CallerIdHealth(bottom: Dp) {
  val data = remember { mutableStateOf<JsonObject?>(null) }
  // Holds the key of the one action in flight ("refresh", "shaken", "label-<id>", ...), which
  // buttons compare against to show progress or disable themselves.
  val busy = remember { mutableStateOf<String?>(null) }
  val overrides = remember { mutableStateMapOf<String, Boolean>() }
  val labelFor = remember { mutableStateOf<JsonObject?>(null) }
  val scope = rememberCoroutineScope()
  val nav = LocalNav.current
  LaunchedEffect(Unit) { load(overrides, data) }

  // Sets the override before the request so the switch flips at once; if the patch fails the
  // override is removed and the switch falls back to the loaded setting.
  fun toggle(key: String, value: Boolean) {
    overrides[key] = value
    scope.launch {
      val ok = patch(busy, overrides, data, mapOf("settings" to mapOf(key to value)), "settings")
      if (!ok) overrides.remove(key)
    }
  }

  // A pending or kept override wins over the loaded settings; a missing or non-true setting counts
  // as off.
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
          Spacer(Modifier.size(10.dp))
          // Disabled while a recompute is running so a second tap cannot start another.
          SmallOutline(
            if (busy.value == "refresh") "Recomputing..." else "Recompute",
            Icon.refresh,
            disabled = busy.value == "refresh",
          ) { scope.launch { recompute(busy, overrides, data) } }
        }

        val root = data.value
        // Null until the first load completes, so skeleton rows stand in for the settings.
        if (root == null) {
          SkelRows(4, lead = SkelLead.None, trail = SkelTrail.Toggle, lines = 2, hPad = 0.dp)
        } else {
          val settings = obj(root, "settings")
          val rate = double_(root, "monitorRatePerMonth") ?: 0.0
          // A missing rate shows as 0.00. Locale.US keeps a dot as the decimal mark on every
          // device, so 1.5 prints as "$1.50".
          val billing = if (bool(root, "billingExempt") == true) {
            "included in your plan"
          } else {
            "add-on, $" + String.format(Locale.US, "%.2f", rate) + " per active number per month, billed daily as used"
          }
          // Reads monitoring through isOn, so this line follows the switch as soon as it is
          // toggled. A "manual" provider reads as recorded test calls, and a missing provider
          // leaves only the Hiya suffix, if any.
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
            ToggleRow("Carrier label monitoring", isOn(settings, "monitoring"), billing) { toggle("monitoring", it) }
            Text("Label sources: $sources", style = Type.sans(12.sp, color = Palette.secondary))
          }

          // Only voice numbers carry a caller-ID label; numbers without capabilities count as voice.
          val numbers = objects(root["numbers"]).filter { bool(obj(it, "capabilities"), "voice") != false }
          if (numbers.isEmpty()) {
            Text("No calling numbers yet.", style = Type.sans(14.sp, color = Palette.secondary))
          } else {
            numbers.forEach { n ->
              NumberCard(
                n,
                busy = busy.value,
                onEdit = { body, key -> scope.launch { saveLabel(body, key, busy, overrides, data) } },
                onTestLabel = { labelFor.value = n },
              )
            }
          }

          BusinessCard(root, busy.value, { body, key -> scope.launch { saveSetting(body, key, busy, overrides, data) } }, {
            nav.open("/settings?tab=workspace&anchor=business-registration")
          })

          ShakenCard(obj(root, "shaken"), busy.value == "shaken") {
            scope.launch { recheckShaken(busy, overrides, data) }
          }

          val events = objects(root["events"])
          if (events.isNotEmpty()) {
            // Shows at most the first eight events, in the order they arrive.
            ActivityCard(events.take(8), numbers)
          }

          StayingOffCard(obj(root, "links"))
        }
      }
    }
  }

  // The sheet stays open while a number is selected; dismissing clears the selection.
  labelFor.value?.let { status ->
    TestCallSheet(
      number = status,
      submitting = busy.value == "label-${str(status, "id")}",
      onSubmit = { label, note -> onLabelEdit(scope, status, busy, overrides, data, labelFor, label, note) },
      onDismiss = { labelFor.value = null },
    )
  }
}
