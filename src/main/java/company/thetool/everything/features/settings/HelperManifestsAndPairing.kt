/*
 * Fetches the Mac and Windows helper manifests and mints iMessage pairing codes, publishing the
 * results through Compose MutableState holders passed in by the caller. The small read/write
 * functions are one-line accessors over those holders. loadManifests suspends until both manifest
 * requests finish, then sets the loaded flag last. mint returns at once: it launches the request
 * in the given scope and raises the minting flag around it.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private fun readCode(state: MutableState<String?>): String? = state.value
private fun readExpiresAt(state: MutableState<Instant?>): Instant? = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeMinting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCount(state: MutableState<Int>): Int = state.value
private fun writeCount(state: MutableState<Int>, value: Int) { state.value = value }

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value
internal fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readPlatform(state: MutableState<String>): String = state.value

private fun readMac(state: MutableState<SJ?>): SJ? = state.value
private fun writeMac(state: MutableState<SJ?>, value: SJ?) { state.value = value }
private fun writeWindows(state: MutableState<SJ?>, value: SJ?) { state.value = value }
private fun writePlatform(state: MutableState<String>, value: String) { state.value = value }
private fun writeCode(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeExpiresAt(state: MutableState<Instant?>, value: Instant?) { state.value = value }
private fun readWindows(state: MutableState<SJ?>): SJ? = state.value
private fun readManifestsLoaded(state: MutableState<Boolean>): Boolean = state.value
private fun writeManifestsLoaded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Both probes run as children of coroutineScope, so this returns only after both finish. If a
 * probe throws, the scope cancels the other request and rethrows, and manifestsLoaded is never set
 * to true.
 */
internal suspend fun loadManifests(
    mac: MutableState<SJ?>,
    windows: MutableState<SJ?>,
    platform: MutableState<String>,
    manifestsLoaded: MutableState<Boolean>,
) {
    coroutineScope {
        val macDeferred = async { SettingsHTTP.probe("GET", "/api/desktop/mac-manifest") }
        val windowsDeferred = async { SettingsHTTP.probe("GET", "/api/desktop/windows-manifest") }
        // Both requests have already started, so awaiting Mac first does not make the Windows
        // request wait.
        val (macStatus, macJson) = macDeferred.await()
        val (windowsStatus, windowsJson) = windowsDeferred.await()

        // A manifest only counts with a 2xx status and a version field.
        if (macStatus in 200..299 && macJson.get("version").text != null) {
            writeMac(mac, macJson)
        } else {
            writeMac(mac, null)
        }

        if (windowsStatus in 200..299 && windowsJson.get("version").text != null) {
            writeWindows(windows, windowsJson)
        } else {
            writeWindows(windows, null)
        }

        // Default to Windows when only its manifest is available.
        if (readMac(mac) == null && readWindows(windows) != null) {
            writePlatform(platform, "windows")
        }
        // This is written last, so anything keyed on this flag sees mac, windows and platform
        // already updated.
        writeManifestsLoaded(manifestsLoaded, true)
    }
}

internal fun mint(
    scope: CoroutineScope,
    minting: MutableState<Boolean>,
    code: MutableState<String?>,
    expiresAt: MutableState<Instant?>,
) {
    scope.launch {
        writeMinting(minting, true)
        try {
            // If post throws, code and expiresAt keep their previous values and an error toast is
            // shown instead.
            val sj = SettingsHTTP.post("/api/imessage/pair")
            writeCode(code, sj.get("code").text)
            writeExpiresAt(expiresAt, sj.get("expiresAt").date)
        } catch (e: Exception) {
            SettingsToaster.error(e, "Failed to create a pairing code")
        }
        // This line runs after success or after a caught exception, so the minting flag is cleared
        // either way.
        writeMinting(minting, false)
    }
}
