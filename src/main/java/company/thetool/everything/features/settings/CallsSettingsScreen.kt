/*
 * Builds the Calls tab from state it holds itself. Four loaders fill that state: loadCallsSettings
 * for the dispositions, purposes and outcome map, CallerIdSettingsLoader for the caller ID
 * options, syncHealth for caller ID health, and DialerSettings.load() for the dialer. Each loader
 * fills the remembered states that its sections read, and child blocks write edits back through
 * setter lambdas. healthBusy names the health action that is running, and only the button with the
 * matching key shows as busy. Dispositions and purposes save on AppSession.scope, while the other
 * actions use the page's scope.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import company.thetool.everything.data.AppSession
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.launch

/** The Calls tab: the caller ID's number and automatic local numbers, the caller ID's health, the auto-dialer, the dispositions and the outcome that picks each, the call purposes and the pre-recorded messages. */
@Composable
fun CallsSettingsScreen(anchor: String?) {
    // This scope is cancelled when the screen leaves composition, which stops any health or
    // outcome request still in flight.
    val scope = rememberCoroutineScope()
    // load() runs only on first composition, and later dialer edits replace the value held in this
    // state.
    val dialer = remember { mutableStateOf(DialerSettings.load()) }
    val dispositions = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val purposes = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val outcomeMap = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // This one flag covers the dispositions, outcome and purposes sections, so all three show
    // loading together until loadCallsSettings sets it.
    val loading = remember { mutableStateOf(true) }
    val addingDisposition = remember { mutableStateOf(false) }
    val addingPurpose = remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { loadCallsSettings(dispositions, purposes, outcomeMap, loading) }
    val numbers = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val callerIdMode = remember { mutableStateOf("local_presence") }
    val autoPurchase = remember { mutableStateOf(false) }
    val rotateEveryN = remember { mutableStateOf(10) }
    val defaultNumberId = remember { mutableStateOf<String?>(null) }
    // A separate flag lets the caller ID section wait for its own loader without affecting the
    // other sections.
    val callerIdLoading = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        CallerIdSettingsLoader(numbers, callerIdMode, autoPurchase, rotateEveryN, defaultNumberId, callerIdLoading).run(this)
    }

    val nav = LocalNav.current
    val health = remember { mutableStateOf(SJ.NULL) }
    // An empty string means no health action is running, while "refresh" or "label-<id>" marks the
    // matching button as busy.
    val healthBusy = remember { mutableStateOf("") }
    val healthOverrides = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // This holds the id and name of the number whose carrier label is being edited, and null hides
    // the label card.
    val labelFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    // The label card's carrier and text are not reset when labelFor changes, so a second number's
    // card opens with the last values entered.
    val labelCarrier = remember { mutableStateOf(Health.carriers.first().first) }
    val labelText = remember { mutableStateOf("") }
    // Entering the screen syncs with fresh = false, and only "Check again" passes true.
    LaunchedEffect(Unit) { syncHealth(healthBusy, health, healthOverrides, fresh = false) }

    SettingsPage("Calls", anchor) {
        SettingsSection("Caller ID", loading = callerIdLoading.value) {
            // The "Calls from" row is left out while defaultNumberId is null or matches no loaded
            // number.
            numbers.value.firstOrNull { it["id"].str == defaultNumberId.value }?.let { SettingsValueRow("Calls from", it["phone_number"].str) }
            SettingsToggleRow(
                "Buy local numbers automatically", checked = autoPurchase.value,
                onCheckedChange = CallsSettingsToggleHandler(autoPurchase.value, autoPurchase, "localPresenceAutoPurchase", "automatic local numbers") {},
            )
        }
        // The section shows loading until health holds at least one key, so a result with no keys
        // keeps it loading.
        SettingsSection("Caller ID health", anchor = "caller-id-health", loading = health.value.keys.isEmpty()) {
            CallerIdHealthSettingsBlock(
                health.value, scope, health.value["numbers"].array, nav, healthOverrides, healthBusy, health, labelFor,
            )(this)
            labelFor.value?.let { (id, name) ->
                SettingsCard {
                    MSText("Carrier label for $name")
                    MenuField("Carrier", Health.carriers, labelCarrier.value) { labelCarrier.value = it }
                    SettingsField("Label", labelText.value, { labelText.value = it }, "Spam likely")
                    SettingsButtonRow {
                        SettingsButton("Save label", busy = healthBusy.value == "label-$id") {
                            scope.launch {
                                // This runs on the page's scope, so leaving the page cancels a
                                // label save that is still pending.
                                CallerIdLabelPatch(id, labelCarrier.value, labelText.value, healthBusy, health, healthOverrides, labelFor).run()
                            }
                        }
                        SettingsButton("Cancel", kind = SettingsButtonKind.Ghost) { labelFor.value = null }
                    }
                }
            }
            SettingsButton("Check again", kind = SettingsButtonKind.Outline, busy = healthBusy.value == "refresh") {
                scope.launch { syncHealth(healthBusy, health, healthOverrides, fresh = true) }
            }
        }
        SettingsSection("Auto-dialer", bare = true) { CallsSettingsDialerContent(dialer) }
        SettingsSection("Dispositions", anchor = "dispositions", loading = loading.value) {
            // The app's scope: a name's save as the page is left runs as it goes, which cancels the page's own.
            DispositionsSectionContent(
                dispositions.value, AppSession.scope, { dispositions.value = it }, { outcomeMap.value = it },
                outcomeMap.value, addingDisposition,
            )
        }
        SettingsSection("Auto-select from the outcome", anchor = "auto-select-outcome", loading = loading.value) {
            // "none" always comes first and is followed by one option per disposition, keyed by
            // id, so the list is rebuilt after every add or rename.
            val options = listOf(PickerOption("none", "No auto-select")) + dispositions.value.map { PickerOption(it["id"].str, it["name"].str) }
            OutcomeSectionContent(options, outcomeMap.value, scope, { outcomeMap.value = it }).invoke(this)
        }
        SettingsSection("Call purposes", loading = loading.value) {
            // This uses the app's scope for the same reason as the dispositions section.
            PurposesSectionBlock(purposes.value, AppSession.scope, { purposes.value = it }, addingPurpose)
        }
        SettingsSection("Pre-recorded messages", "Voicemail drops you can leave in one click.", anchor = "pre-recorded-messages") {
            PreRecordedMessagesSection()
        }
    }
}
