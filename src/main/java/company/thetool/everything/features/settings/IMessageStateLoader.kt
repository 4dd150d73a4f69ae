package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads the paired devices and the profile's default text transport in parallel.
 * A failed profile query leaves the transport unchanged.
 */
internal suspend fun CoroutineScope.loadIMessageState(
  items: MutableState<List<MSDeviceItem>>,
  transport: MutableState<String>,
) {
  // Both tasks start before either is awaited, so the device load and the profile query overlap.
  val loaded = async { MSDevices.load() }
  val prefsDeferred = async {
    // With no signed-in user this yields null, so the transport is left as it was.
    val uid = SettingsDB.userId ?: return@async null
    val row = runCatching {
      SettingsDB.first(
        Db.from("profiles").select("default_text_transport").eq("id", uid).limit(1),
      )
    }.getOrNull()
    row?.get("default_text_transport")?.getString()
  }
  // Devices are applied before the preference is awaited, so a slow profile query does not hold up
  // the list.
  items.value = MSDevices.items(loaded.await())
  // Only the two known modes are applied; anything else keeps the current value.
  prefsDeferred.await()?.takeIf { it == "mac" || it == "twilio" }?.let { transport.value = it }
}

/** Reloads the paired devices into [items]. */
internal suspend fun reloadIMessageDevices(items: MutableState<List<MSDeviceItem>>) {
  items.value = MSDevices.items(MSDevices.load())
}
