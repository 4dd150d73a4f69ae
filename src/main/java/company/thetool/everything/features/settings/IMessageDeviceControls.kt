package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Per-device controls: a Windows helper gets its control panel, a Mac shows its tapback, reply and edit capabilities. */
@Composable
internal fun IMessageDeviceControls(item: MSDeviceItem, items: MutableState<List<MSDeviceItem>>) {
  val d = item.device
  // Windows helpers get no tapback or edit lines; those appear only for a Mac.
  if (MSDevices.isWindows(d)) {
    MSText("Runs the assistant, dictation and meeting recording. iMessage stays on your Mac.", fontSize = 12.sp)
    // An offline helper gets no control panel.
    if (item.health != MSHealth.Offline) HelperControlPanel(d) { reloadIMessageDevices(items) }
  } else {
    // Both tapbacks and threaded replies must be sendable; if either is missing, the line reads
    // "Receive only" and the setup steps can appear.
    val capable = d["can_send_tapbacks"].isTrue() && MSDevices.canReplyThreaded(d)
    // Checked on its own, so edit and unsend can be enabled while tapbacks are not, or the other
    // way round.
    val canEditUnsend = MSDevices.canEditUnsend(d)
    MSInfoLine(
      "Tapbacks & replies · ${if (capable) "Enabled" else "Receive only"}",
      if (capable) null else "Sending tapbacks and posting real threaded replies needs Accessibility permission for Everything Helper. Receiving them always works.",
    )
    MSInfoLine(
      "Edit & unsend · ${if (canEditUnsend) "Enabled" else "Not available"}",
      if (canEditUnsend) null else "Editing and unsending need Accessibility permission for Everything Helper on your Mac.",
    )
    // Steps to grant the permission, hidden while the device is offline.
    if (!capable && item.health != MSHealth.Offline) {
      MSDisclosure("How to turn them on") {
        MSPara("On your Mac, open System Settings → Privacy & Security → Accessibility, and enable Everything Helper. Once granted, tapbacks and threaded replies send driven by the same tap.", top = 0)
      }
    }
  }
}
