package company.thetool.everything.features.calls

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.bool
import company.thetool.everything.data.int_
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject

// Caller ID settings. Loads the saved settings and the numbers once, then shows the mode picker,
// the section for the selected mode and the fallback number picker.
@Composable
private fun CallerIdSettings() {
    val loading = remember { mutableStateOf(true) }
    val numbers = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val mode = remember { mutableStateOf("local_presence") }
    val autoPurchase = remember { mutableStateOf(false) }
    val rotateEveryN = remember { mutableIntStateOf(10) }
    val fallback = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Both loads start together; the numbers are written before the saved settings are awaited,
    // and loading is cleared only after both finish.
    LaunchedEffect(Unit) {
        val presenceDeferred = async { loadPresence() }
        val numbersDeferred = async { loadNumbers() }
        writeNumbers(numbers, numbersDeferred.await().objects())
        // When no saved settings come back, every field keeps its initial default: local_presence,
        // auto-purchase off, rotate every 10, no fallback.
        presenceDeferred.await()?.let { presence ->
            writeMode(mode, presence.str("callerIdMode") ?: "local_presence")
            writeAutoPurchase(autoPurchase, presence.bool("localPresenceAutoPurchase") == true)
            writeRotateEveryN(rotateEveryN, presence.int_("rotateEveryN") ?: 10)
            writeFallback(fallback, presence.str("defaultCallNumberId"))
        }
        writeLoading(loading, false)
    }
    // The skeleton replaces the whole form until loading is cleared. The early return skips
    // everything below.
    if (readLoading(loading)) {
        SkeletonPulse {
            callerIdSkeleton()
        }
        return
    }
    // Only voice-capable numbers are offered for rotation and as the fallback.
    val voice = readNumbers(numbers).filter { it.capable("voice") }
    // A saved mode not listed in callerIdModes shows as the first entry. The raw value is kept, so
    // no mode section opens and no menu item is marked selected.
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
            // Picking a mode updates local state at once and saves only the callerIdMode key.
            GlassMenu(trigger = { modeTrigger(current) }) {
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
        AnimatedVisibility(
            visible = readMode(mode) == "local_presence",
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            localPresenceBody(scope, autoPurchase, numbers)
        }
        AnimatedVisibility(
            visible = readMode(mode) == "rotate",
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            WellBox {
                wellBoxContent(voice, rotateEveryN, scope)
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // In fixed mode this number places every call. In the other modes it is only the
            // fallback.
            Text(
                if (readMode(mode) == "fixed") "Call from" else "Fallback number",
                style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.85f)),
            )
            GlassMenu(trigger = {
                fallbackTrigger(
                    voice,
                    fallback,
                )
            }) {
                fallbackMenu(voice, fallback, scope, this)
            }
            // Fixed mode has no fallback case, so its explanation is omitted.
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
