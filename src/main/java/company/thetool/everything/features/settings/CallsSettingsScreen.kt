package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import company.thetool.everything.ui.kit.PickerOption

/** The Calls tab: the caller ID's number and automatic local numbers, the auto-dialer, the dispositions and the outcome that picks each, and the call purposes. */
@Composable
fun CallsSettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    val dialer = remember { mutableStateOf(DialerSettings.load()) }
    val dispositions = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val purposes = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val outcomeMap = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val loading = remember { mutableStateOf(true) }
    val addingDisposition = remember { mutableStateOf(false) }
    val addingPurpose = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { loadCallsSettings(dispositions, purposes, outcomeMap, loading) }
    val numbers = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val callerIdMode = remember { mutableStateOf("local_presence") }
    val autoPurchase = remember { mutableStateOf(false) }
    val rotateEveryN = remember { mutableStateOf(10) }
    val defaultNumberId = remember { mutableStateOf<String?>(null) }
    val callerIdLoading = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        CallerIdSettingsLoader(numbers, callerIdMode, autoPurchase, rotateEveryN, defaultNumberId, callerIdLoading).run(this)
    }

    SettingsPage("Calls", anchor) {
        SettingsSection("Caller ID", loading = callerIdLoading.value) {
            numbers.value.firstOrNull { it["id"].str == defaultNumberId.value }?.let { SettingsValueRow("Calls from", it["phone_number"].str) }
            SettingsToggleRow(
                "Buy local numbers automatically", checked = autoPurchase.value,
                onCheckedChange = CallsSettingsToggleHandler(autoPurchase.value, autoPurchase, "localPresenceAutoPurchase", "automatic local numbers") {},
            )
        }
        SettingsSection("Auto-dialer", bare = true) { CallsSettingsDialerContent(dialer) }
        SettingsSection("Dispositions", anchor = "dispositions", loading = loading.value) {
            DispositionsSectionContent(
                dispositions.value, scope, { dispositions.value = it }, { outcomeMap.value = it },
                outcomeMap.value, addingDisposition,
            )
        }
        SettingsSection("Auto-select from the outcome", anchor = "auto-select-outcome", loading = loading.value) {
            val options = listOf(PickerOption("none", "No auto-select")) + dispositions.value.map { PickerOption(it["id"].str, it["name"].str) }
            OutcomeSectionContent(options, outcomeMap.value, scope, { outcomeMap.value = it }).invoke(this)
        }
        SettingsSection("Call purposes", loading = loading.value) {
            PurposesSectionBlock(purposes.value, scope, { purposes.value = it }, addingPurpose)
        }
    }
}
