/*
 * Loads the custom-domain settings from /api/custom-domain once and keeps the whole JSON reply in
 * one shared state. From that reply it works out the mode, whether the user may manage domains,
 * and which domain cards to show. Each card shows a status pill, and tapping a card opens a detail
 * sheet. Saving or removing a domain in the sheet posts the change and then calls domainsFetch
 * again, which refreshes the shared state and so every card and pill. dnsDisplayName shortens DNS
 * host names relative to the last two labels of a domain.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.StandardSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shown only in "single" mode, next to the tracking card.
 */
private val universalDomain = DomainConfig(
    DomainKind.Universal,
    "Universal domain",
    "links.acme.com",
    "Serve every share link - recordings, contracts, forms, docs, and booking - from one subdomain. Just one CNAME record to add."
)

/**
 * Shown in every mode other than "single", followed by the tracking card.
 */
private val perFeatureDomains = listOf(
    DomainConfig(DomainKind.Video, "Video domain", "videos.acme.com", "Serve recording share links (/watch) from your own domain."),
    DomainConfig(DomainKind.Signing, "Signing domain", "sign.acme.com", "Serve contract signing links (/sign) from your own domain."),
    DomainConfig(DomainKind.Forms, "Forms domain", "forms.acme.com", "Serve public form links (/f) from your own domain."),
    DomainConfig(DomainKind.Docs, "Docs domain", "docs.acme.com", "Serve shared doc links (/share/docs) from your own domain."),
    DomainConfig(DomainKind.Booking, "Booking domain", "book.acme.com", "Serve booking links from your own domain - slugs live at the root, e.g. book.acme.com/intro-call."),
)

/**
 * Appended in both modes, so the tracking card is always last.
 */
private val trackingDomain = DomainConfig(
    DomainKind.Tracking,
    "Tracking domain",
    "track.acme.com",
    "Serve email open + click tracking links from your own domain - better deliverability and trust when it matches your sending domain."
)

@Composable
fun CustomDomainsSettingsScreen(backLabel: String) {
    val scope = rememberCoroutineScope()
    // Holds the full reply, keyed by mode, canManage and each DomainKind.raw; it is null until the
    // first fetch assigns it.
    val all = remember { mutableStateOf<SJ?>(null) }
    val loading = remember { mutableStateOf(true) }
    val savingMode = remember { mutableStateOf(false) }
    val openType = remember { mutableStateOf<DomainKind?>(null) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { domainsFetch(all, loading) }

    // Any value other than "single", including a missing reply, falls back to "separate".
    val mode = if (all.value?.get("mode")?.string == "single") "single" else "separate"
    // Only an explicit "canManage": false locks the screen.
    val canManage = all.value?.get("canManage")?.bool != false
    // Single mode gives 2 cards and separate mode gives 6; the detail sheet below looks up cards
    // in this same list.
    val cards = if (mode == "single") listOf(universalDomain, trackingDomain) else perFeatureDomains + trackingDomain

    SettingsPage("Custom domains", backLabel) {
        if (loading.value) {
            SettingsSection(id = "custom-domains", flush = true) {
                SettingsLoadingRow()
            }
        } else {
            SettingsSection(id = "custom-domains-mode", flush = true) {
                with(CustomDomainSettingsModeContent(mode, canManage, scope, savingMode, all, loading)) { Content() }
            }
            SettingsSection(id = "custom-domains", flush = true) {
                DomainGrid(cards) { config ->
                    DomainCard(config, onClick = { openType.value = config.kind }) {
                        DomainStatusPill(all.value.statusFor(config.kind))
                    }
                }
            }
        }
    }

    // The sheet is drawn outside SettingsPage. If the open kind is not in the current cards (for
    // example after a mode change), firstOrNull yields null and no sheet appears, though openType
    // stays set.
    val kind = openType.value
    if (kind != null) {
        cards.firstOrNull { it.kind == kind }?.let { config ->
            DomainDetail(
                config,
                all.value.statusFor(kind),
                canManage,
                onChanged = { domainsFetch(all, loading) },
                onDismiss = { openType.value = null },
            )
        }
    }
}

internal suspend fun domainsFetch(
    all: MutableState<SJ?>,
    loading: MutableState<Boolean>,
) {
    // Only the first load shows the loading row, because later refetches from onChanged never set
    // loading back to true, so the content stays visible while reloading.
    all.value = SettingsHTTP.tryGet("/api/custom-domain")
    loading.value = false
}

/**
 * A missing reply or a missing kind key gives SJ.NULL, so callers can index status fields without
 * null checks.
 */
private fun SJ?.statusFor(kind: DomainKind): SJ =
    this?.get(kind.raw) ?: SJ.NULL

/** Two cards per row; cards in a row stretch to the same height. */
@Composable
private fun DomainGrid(
    domains: List<DomainConfig>,
    card: @Composable (DomainConfig) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Five cards become rows of 2, 2 and 1; six become three full rows.
        domains.chunked(2).forEach { pair ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                pair.forEach { domain ->
                    Box(Modifier.weight(1f).fillMaxSize()) { card(domain) }
                }
                // An empty weighted Box fills the missing slot, so a lone last card keeps half the
                // width instead of stretching across the row.
                if (pair.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun DomainStatusPill(status: SJ) {
    when {
        // Checked in order: "active" wins, then a verified flag means SSL is still provisioning,
        // and anything else counts as pending.
        status["status"].string == "active" -> SettingsPill("Active", SettingsTone.Good, SG.shieldCheck)
        status["verified"].isTrue -> SettingsPill("SSL provisioning", SettingsTone.Attention, Icon.clock.asset)
        else -> SettingsPill("Pending verification")
    }
}

@Composable
private fun DomainDetail(
    config: DomainConfig,
    status: SJ,
    canManage: Boolean,
    onChanged: suspend () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val added = status["domain"].text
    // Keyed on the saved domain, so the field resets to the new value after a refetch changes it,
    // and starts empty when none is saved.
    val input = remember(added) { mutableStateOf(added ?: "") }
    val saving = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val confirmRemove = remember { mutableStateOf(false) }
    // DNS records are shown once a domain is saved, unless it is being changed.
    val showRecords = added != null && !editing.value
    // Only "active" counts; being verified while SSL is still provisioning does not.
    val verified = status["status"].string == "active"

    StandardSheet(onDismiss, true) {
        DomainDetailSheet(
            config = config,
            onDismiss = onDismiss,
            showRecords = showRecords,
            canManage = canManage,
            verified = verified,
            added = added,
            status = status,
            scope = scope,
            onChanged = onChanged,
            input = input,
            checking = checking,
            editing = editing,
            removing = removing,
            confirmRemove = confirmRemove,
            saving = saving,
            onSave = { save(scope, input, config, onChanged, saving, editing) },
        )
    }

    // Drawn beside the sheet and opened through confirmRemove; confirming closes the alert first
    // and then launches the removal in this sheet's scope.
    SettingsAlert(
        isOpen = confirmRemove.value,
        title = "Remove ${added ?: "this domain"}?",
        confirmButton = "Remove",
        onDismiss = { confirmRemove.value = false },
        onConfirm = {
            confirmRemove.value = false
            scope.launch { remove(config, onChanged, removing, editing, input) }
        },
    )
}

private fun save(
    scope: CoroutineScope,
    input: MutableState<String>,
    config: DomainConfig,
    onChanged: suspend () -> Unit,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>,
) {
    val value = input.value.trim()
    // A blank or whitespace-only entry is ignored, with no request and no toast.
    if (value.isEmpty()) return
    scope.launch {
        saving.value = true
        try {
            SettingsHTTP.post("/api/custom-domain", mapOf("type" to config.kind.raw, "domain" to value))
            // Editing is left only after a successful post; on failure the form stays open with
            // its text.
            editing.value = false
            // Awaited before the toast, so the refreshed status (here from domainsFetch) is in
            // place when the message appears.
            onChanged()
            SettingsToaster.success("Domain saved. Add the CNAME record, then verify.")
        } catch (e: Exception) {
            SettingsToaster.error(e, "Failed to save domain")
        }
        // Outside the try, so the saving flag clears after both success and failure.
        saving.value = false
    }
}

/** DNS host names are shown relative to the domain: "links.acme.com" under
 *  acme.com becomes "links", "acme.com" itself becomes "@". */
fun dnsDisplayName(name: String, domain: String?): String {
    if (domain.isNullOrEmpty()) return name
    val parts = domain.split(".")
    // For domain "links.acme.com" the parts are [links, acme, com] and root is "acme.com"; a
    // one-label domain is used whole as root.
    val root = if (parts.size >= 2) parts.takeLast(2).joinToString(".") else domain
    return when {
        // The name "links.acme.com" ends with ".acme.com", so root.length + 1 = 9 characters are
        // dropped, leaving "links".
        name.endsWith(".$root") -> name.dropLast(root.length + 1)
        name == root -> "@"
        else -> name
    }
}
