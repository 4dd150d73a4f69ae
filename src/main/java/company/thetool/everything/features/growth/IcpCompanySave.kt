/*
 * Saves a company profile from the editor's state. It builds a body map from the current values,
 * then updates the existing profile when an id is given or creates a new one otherwise. The
 * outcome is reported with haptics, and a failure also shows a toast. The saving flag is set for
 * the duration of the request.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.ui.kit.Haptic

internal suspend fun saveIcpCompany(
    id: String?,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    name: MutableState<String>,
    tier: MutableState<Int>,
    description: MutableState<String>,
    industries: MutableState<List<String>>,
    sizeMin: MutableState<Int?>,
    sizeMax: MutableState<Int?>,
    revenue: MutableState<String>,
    funding: MutableState<List<String>>,
    geographies: MutableState<List<String>>,
    tech: MutableState<List<String>>,
    keywords: MutableState<List<String>>,
    exclusions: MutableState<List<String>>,
    notes: MutableState<String>
) {
    // The flag is cleared at the end after success or a caught failure, but not when cancellation
    // is rethrown.
    saving.value = true
    // Blank optional text fields are sent as null.
    val body = mapOf(
        "name" to name.value.trim(),
        "tier" to tier.value,
        "description" to description.value.trim().ifEmpty { null },
        "industries" to industries.value,
        "company_size_min" to sizeMin.value,
        "company_size_max" to sizeMax.value,
        "revenue_range" to revenue.value.trim().ifEmpty { null },
        "funding_stages" to funding.value,
        "geographies" to geographies.value,
        "tech_stack_signals" to tech.value,
        "keywords" to keywords.value,
        "exclusions" to exclusions.value,
        "notes" to notes.value.trim().ifEmpty { null }
    )
    try {
        // A non-null id edits that profile with PATCH, and a null id creates one with POST.
        if (id != null) {
            SettingsHTTP.patch("/api/icp/companies/$id", body)
        } else {
            SettingsHTTP.post("/api/icp/companies", body)
        }
        Haptic.success()
        // This runs only if the request returned without throwing, and onSaved comes before
        // onDismiss.
        onSaved()
        onDismiss()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates instead of counting as a failed save.
        throw e
    } catch (e: Exception) {
        Haptic.warning()
        GrowthToasts.show("Couldn't save the profile", true)
    }
    saving.value = false
}
