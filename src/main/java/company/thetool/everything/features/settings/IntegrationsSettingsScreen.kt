/*
 * Shows the integrations settings page and a detail sheet for one integration at a time.
 * Connection statuses load on entry, reload whenever the reload key or resume tick changes, and
 * are merged into one id-to-connected map for the page. Setting the modal id opens the sheet, and
 * dismissing it clears the id and bumps the reload key so statuses load again.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.adaptive
import kotlinx.coroutines.coroutineScope

/**
 * The default is a lambda that does nothing, so opening an integration outside a provider has no
 * effect.
 */
val LocalOpenIntegration = compositionLocalOf<(String) -> Unit> { {} }

private val amberFill = adaptive(0xFFFBEB, 0x2E2614)
private val amberBorder = adaptive(0xFCE7A6, 0x5C4A1E)

@Composable
fun IntegrationsSettingsScreen(anchor: String?) {
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val rollupState = remember { mutableStateOf(emptyMap<String, Boolean>()) }
    val rollup by rollupState
    val gmailState = remember { mutableStateOf(false) }
    val gmailConnected by gmailState
    val outlookState = remember { mutableStateOf(false) }
    val outlookConnected by outlookState
    val filter = remember { mutableStateOf("All") }
    val modalState = remember { mutableStateOf<String?>(null) }
    var modal by modalState
    var openedAnchor by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableStateOf(0) }
    val resumeTick = rememberResumeTick()
    // Keyed on reloadKey and resumeTick, so this reruns after each sheet dismissal and each change
    // of the resume tick.
    LaunchedEffect(reloadKey, resumeTick) {
        // coroutineScope returns only after any child coroutines launched inside have finished, so
        // the anchor check runs after loading.
        coroutineScope {
            loadIntegrationStatuses(gmailState, outlookState, loadingState, rollupState)
        }
        // The anchored integration is opened only on the first load.
        if (!openedAnchor) {
            openedAnchor = true
            if (anchor != null && SettingsIntegration.find(anchor) != null) modal = anchor
        }
    }
    // On duplicate keys the right-hand map wins: with rollup {gmail=true, slack=true} and
    // gmailConnected false, gmail maps to false and slack stays true.
    val connected = rollup + mapOf("gmail" to gmailConnected, "outlook" to outlookConnected, "reddit" to false)

    SettingsPage("Integrations") {
        IntegrationsSettingsPageContent(loading, filter, connected, modalState)
    }

    modal?.let { id ->
        IntegrationsDetailSheet(id, onDismiss = {
            modal = null
            reloadKey++
        })
    }
}

@Composable
private fun IntegrationsDetailSheet(id: String, onDismiss: () -> Unit) {
    // Seeded once from id, so links inside the sheet can change the shown integration without the
    // caller's modal id changing.
    val currentState = remember { mutableStateOf(id) }
    var current by currentState
    StandardSheet(onDismiss, true) {
        val integration = SettingsIntegration.find(current)
        SheetHeader(integration?.name ?: "Integration", onDismiss)
        // Unknown ids are ignored, with no haptic and no switch.
        val detailOpenIntegration = { next: String ->
            if (SettingsIntegration.find(next) != null) {
                Haptic.light()
                current = next
            }
        }
        CompositionLocalProvider(LocalOpenIntegration provides detailOpenIntegration) {
            IntegrationsDetailSheetContent(currentState)
        }
    }
}
