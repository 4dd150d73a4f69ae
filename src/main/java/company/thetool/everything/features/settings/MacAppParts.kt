/*
 * Gives the desktop-app settings view thin wrappers over the state helpers and loaders in the
 * sibling load file, plus the composables that draw an integration card, one paired computer and a
 * Mac's keep-awake switch. Every piece of list state lives in MutableState holders that the caller
 * owns and passes in. The caller must hand the same holders to both loadMacAppDevices and
 * disconnectMacApp, because the "connected" toast compares each reload's count with the last one
 * stored. MSCard frames any content. MSDeviceShell takes its status colour and text lines from
 * MSDevices, and MSPowerSettings shows a pending value while PowerSettingsKeepAwakeJob writes the
 * change.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.IconAsset
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The desktop-app view's state read-backs and its card, device and power pieces.

internal fun macAppItems(state: MutableState<List<MSDeviceItem>>): List<MSDeviceItem> = macDevices(state)
/**
 * Becomes true once any load has finished, and the loader never sets it back to false.
 */
internal fun macAppLoaded(state: MutableState<Boolean>): Boolean = macLoaded(state)
/**
 * The loader only ever writes false here, and only when the reloaded device count is larger than
 * the one stored before.
 */
internal fun macAppAddingAnother(state: MutableState<Boolean>): Boolean = macConnecting(state)
/**
 * Holds the device that launchPendingItem will revoke; that call empties the holder before it
 * launches the revoke.
 */
internal fun macAppRevokeTarget(state: MutableState<SJ?>): SJ? = macPendingItem(state)
/**
 * Setting a target does not revoke anything on its own; the revoke starts only when
 * disconnectMacApp runs with this same holder.
 */
internal fun setMacAppRevokeTarget(state: MutableState<SJ?>, value: SJ?) = setMacPendingItem(state, value)

/** Reloads the paired computers (see [macAppIntegrationViewLoad]). */
internal suspend fun loadMacAppDevices(
    lastCount: MutableState<Int?>,
    items: MutableState<List<MSDeviceItem>>,
    addingAnother: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) = macAppIntegrationViewLoad(lastCount, items, addingAnother, loaded)

/** Revokes the computer waiting in [revokeTarget] (clearing it first) and reloads the list. */
internal fun disconnectMacApp(
    scope: CoroutineScope,
    revokeTarget: MutableState<SJ?>,
    lastCount: MutableState<Int?>,
    items: MutableState<List<MSDeviceItem>>,
    addingAnother: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) = launchPendingItem(scope, revokeTarget, items, addingAnother, loaded, lastCount)

/** An integration card: icon, title and an optional status dot over [content]. */
@Composable
internal fun MSCard(title: String, icon: IconAsset, statusDot: Color? = null, content: @Composable ColumnScope.() -> Unit) {
    // The header row and the content share one padded column, so the content sits 12dp below the
    // header.
    SettingsCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                IconView(icon, 20.dp)
                // weight(1f) gives the title all the spare width in the row, so the status dot
                // stays at the trailing edge and a long title shrinks instead of pushing the dot
                // out.
                Text(title, Modifier.weight(1f), style = Type.sans(16.sp, FontWeight.SemiBold, Palette.ink))
                // When statusDot is null, nothing is drawn and no space is kept for the dot.
                if (statusDot != null) Box(Modifier.size(8.dp).background(statusDot, CircleShape))
            }
            // Content runs in the Column's ColumnScope, so whatever it adds stacks under the
            // header with the same 12dp gaps.
            content()
        }
    }
}

/**
 * One paired computer: its name and status line, [onReconnect] and [onDetails] under them, and a
 * Disconnect action.
 */
@Composable
internal fun MSDeviceShell(
    device: SJ,
    health: MSHealth,
    isDesktop: Boolean,
    onDisconnect: () -> Unit,
    onReconnect: @Composable () -> Unit,
    onDetails: @Composable () -> Unit,
) {
    MSPanel {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The dot's colour depends only on health, not on the device itself.
            Box(Modifier.size(8.dp).background(MSDevices.statusColor(health), CircleShape))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // maxLines = 1 keeps the row one line high whatever the computer's name is.
                Text(MSDevices.name(device), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), maxLines = 1)
                MSText(MSDevices.statusLine(device, health), 12.sp)
                // Only an asleep computer gets this second status line.
                if (health == MSHealth.Asleep) MSText(MSDevices.asleepLine(device), 12.sp)
            }
            // Desktop devices get no Disconnect link, so onDisconnect can never fire for them.
            if (!isDesktop) MSTextLink("Disconnect", onClick = onDisconnect)
        }
        // Both slots are drawn below the name row, reconnect first and then details; either slot
        // may draw nothing.
        onReconnect()
        onDetails()
    }
}

/** The keep-awake-on-power switch of a Mac; [onChanged] runs after a change is written. */
@Composable
internal fun MSPowerSettings(device: SJ, health: MSHealth, onChanged: suspend () -> Unit) {
    // Windows computers get no keep-awake switch; the early return draws nothing at all.
    if (MSDevices.isWindows(device)) return
    // The write runs in this composition's scope, so it is cancelled if the switch leaves the
    // screen.
    val scope = rememberCoroutineScope()
    // The switch's value before and after a write in flight; the reloaded device (a new key) ends it, a failed write clears it.
    val pending = remember(device) { mutableStateOf<Pair<Boolean, Boolean>?>(null) }
    // The stored value shows only while nothing is pending. For example, if the stored value is
    // off and the user taps on, pending becomes (false, true), and the switch shows on with saving
    // set until the device is replaced or the write fails.
    val on = device.get("keep_awake_on_power").isTrue
    SettingsToggleRow(
        "Keep awake on power",
        MSDevices.keepAwake(device),
        checked = pending.value?.second ?: on,
        saving = pending.value != null,
        enabled = health != MSHealth.Offline,
        onCheckedChange = { next ->
            pending.value = on to next
            scope.launch { PowerSettingsKeepAwakeJob(device, next, onChanged, pending)() }
        },
    )
}
