/*
 * Builds the caller-ID health section of settings as a Compose block. It shows health toggles, one
 * card per calling number, the business profile, SHAKEN status, recent activity and links. It
 * reads and writes shared MutableState holders, so its handlers and the cards see the same busy,
 * data and override values. A toggle is recorded in overrides at once, and then a coroutine syncs
 * it.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CallerIdHealthSettingsBlock(
    private val settings: SJ,
    private val scope: CoroutineScope,
    private val voice: List<SJ>,
    private val nav: AppNav,
    private val overridesState: MutableState<Map<String, Boolean>>,
    private val busyState: MutableState<String>,
    private val dataState: MutableState<SJ>,
    private val labelForState: MutableState<Pair<String, String>?>,
) {
    @Composable
    operator fun invoke(settingsBlock: ColumnScope) {
        val overrides = overridesState.value

        HealthToggles(
            settings,
            overrides,
            { key, on -> onHealthToggle(scope, overridesState, busyState, dataState, key, on) },
        )

        // With no calling numbers, a note replaces the card list.
        if (voice.isEmpty()) {
            SettingsNote("No calling numbers yet.", 14)
        } else {
            voice.forEach { number ->
                NumberCard(
                    number,
                    busyState.value,
                    NumberLabelHandler(scope, busyState, dataState, overridesState),
                    { labelForState.value = number.get("id").str to numberName(number) },
                )
            }
        }

        BusinessProfileCard(
            settings,
            busyState.value,
            BusinessLabelHandler(scope, busyState, dataState, overridesState),
            { nav.open("/settings?tab=workspace&anchor=business-registration") },
        )

        ShakenCard(
            settings.get("shaken"),
            busyState.value == "shaken",
            { onShakenTap(scope, busyState, dataState, overridesState) },
        )

        val events = settings.get("events").array
        // Only the first 8 events are shown, and the card is skipped entirely when the list is
        // empty.
        if (events.isNotEmpty()) {
            ActivityCard(events.take(8), voice)
        }

        StayingOffCard(settings.get("links"))
    }

    private fun onHealthToggle(
        scope: CoroutineScope,
        overridesState: MutableState<Map<String, Boolean>>,
        busyState: MutableState<String>,
        dataState: MutableState<SJ>,
        key: String,
        on: Boolean,
    ) {
        // The override map is replaced, not mutated, so Compose sees a new value. A repeated key
        // overwrites its earlier entry.
        overridesState.value = overridesState.value + (key to on)
        // The sync runs on the block's scope so the tap handler returns without waiting on it.
        scope.launch {
            syncHealthToggle(key, on, busyState, dataState, overridesState)
        }
    }

    private fun onShakenTap(
        scope: CoroutineScope,
        busyState: MutableState<String>,
        dataState: MutableState<SJ>,
        overridesState: MutableState<Map<String, Boolean>>,
    ) {
        scope.launch {
            syncShaken(busyState, dataState, overridesState)
        }
    }
}
