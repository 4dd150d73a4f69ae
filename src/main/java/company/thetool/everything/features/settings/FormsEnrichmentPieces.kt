package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The forms and enrichment pieces' saves and chips.

/** Saves form defaults (PATCH /api/forms/defaults), shown at once; a failed save puts the old ones back. */
@JvmName("patchFormDefaults")
internal fun patch(scope: CoroutineScope, defaults: MutableState<SJ>, updates: Map<String, Any?>) {
    val before = defaults.value
    defaults.value = updates.entries.fold(before) { acc, (k, v) -> acc.with(k, v) }
    scope.launch {
        try {
            SettingsHTTP.patch("/api/forms/defaults", updates)
        } catch (e: Exception) {
            defaults.value = before
            SettingsToaster.error(e, "Could not save that")
        }
    }
}

/** Adds the drafted address to the form's notification recipients when it looks like an email. */
internal fun commitEmail(emails: List<String>, draft: MutableState<String>, scope: CoroutineScope, defaults: MutableState<SJ>) {
    val e = draft.value.trim().lowercase()
    if (e.isEmpty()) return
    if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(e)) {
        SettingsToaster.error("Enter a valid email")
        return
    }
    draft.value = ""
    if (e !in emails) patch(scope, defaults, mapOf("notify_email_to" to emails + e))
}

/** A recipient chip with a remove cross. */
@Composable
internal fun FormsEmailChip(label: String, onRemove: () -> Unit) {
    Row(
        Modifier.background(Palette.chipFill, capsule).padding(start = 10.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, style = Type.sans(12.sp, color = Palette.ink))
        IconView(Icon.close, 12.dp, Modifier.tap(onClick = onRemove), color = Palette.secondary)
    }
}

/** A selectable chip; dimmed while [disabled]. */
@Composable
internal fun Chip(label: String, selected: Boolean, disabled: Boolean = false, onClick: () -> Unit) =
    ChoiceChip(label, selected = selected, disabled = disabled, onClick = onClick)

/** Saves enrichment settings (PATCH /api/enrichment/settings): [local] shows the change at once, a failure restores the old ones. */
@JvmName("patchEnrichment")
internal fun patch(
    scope: CoroutineScope,
    settings: MutableState<EnrichmentPrefs?>,
    saving: MutableState<Boolean>,
    updates: Map<String, Any?>,
    local: (EnrichmentPrefs) -> EnrichmentPrefs,
) {
    val before = settings.value ?: return
    settings.value = local(before)
    scope.launch {
        saving.value = true
        try {
            SettingsHTTP.patch("/api/enrichment/settings", updates)
        } catch (e: Exception) {
            settings.value = before
            SettingsToaster.error(e, "Could not save that")
        }
        saving.value = false
    }
}
