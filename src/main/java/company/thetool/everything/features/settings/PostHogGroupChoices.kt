/*
 * Renders one chip per PostHog group type plus an email-domain-only chip, and saves a new choice
 * by posting its index. During a save, savingGroup disables every chip; success reloads the group
 * types before the toast, and failure shows an error toast.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// How companies are matched: by email domain only, or by one of the
// PostHog group types.
@Composable
internal fun PostHogGroupChoices(
    current: Int?,
    scope: CoroutineScope,
    savingGroup: MutableState<Boolean>,
    status: MutableState<JsonNode>,
    groupTypes: MutableState<List<JsonNode>>,
) {
    // The appended null index stands for matching by email domain.
    val options = groupTypes.value
        .map { it["index"].int to it["label"].str } + (null to "None, email domain only")
    for ((index, label) in options) {
        ChoiceChip(label, selected = current == index, disabled = savingGroup.value) {
            // Re-clicking the selected chip sends nothing.
            if (current == index) return@ChoiceChip
            scope.launch {
                savingGroup.value = true
                try {
                    val saved = SettingsHTTP.post("/api/posthog/group-type", mapOf("index" to index))
                    loadGroupTypes(status, groupTypes)
                    SettingsToaster.success(
                        when (index) {
                            // Otherwise the name comes from the post response's groupTypeName.
                            null -> "Matching companies by email domain"
                            else -> "Matching companies by ${saved["groupTypeName"].str}"
                        }
                    )
                } catch (e: Exception) {
                    SettingsToaster.error(e, "Could not save that")
                }
                // Runs after success or a caught error, re-enabling the chips.
                savingGroup.value = false
            }
        }
    }
}
