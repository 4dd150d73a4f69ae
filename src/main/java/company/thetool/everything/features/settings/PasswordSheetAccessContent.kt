/*
 * Renders the access section of a password sheet. A two-option menu chooses between workspace-wide
 * access and specific people. When specific people is chosen, a button summarises the selected
 * members and opens a multi-select member picker. All choices live in caller-owned MutableState
 * values, which the caller reads back. The button sets memberPick to open the picker, and
 * dismissing the picker clears it.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.PickerOption

internal class PasswordSheetAccessContent(
    private val canEdit: Boolean,
    private val everyone: MutableState<Boolean>,
    private val data: SecretsData,
    private val allowed: MutableState<Set<String>>,
    private val memberPick: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SettingsMenu(
                options = listOf("everyone" to "Everyone in the workspace", "specific" to "Specific people"),
                selected = if (everyone.value) "everyone" else "specific",
                disabled = !canEdit,
                onSelect = { everyone.value = it == "everyone" },
            )
            // The allowed set is not cleared while everyone is selected, so earlier picks reappear
            // when switching back.
            if (!everyone.value) {
                Box {
                    // Ids absent from data.members show as "Member", and names are sorted, so {b:
                    // "Zoe", a: "Al"} reads "Al, Zoe".
                    val summary = if (allowed.value.isEmpty()) "Choose people" else allowed.value.map { data.members[it]?.name ?: "Member" }.sorted().joinToString(", ")
                    WellButton(text = summary, muted = allowed.value.isEmpty(), canEdit = canEdit) { memberPick.value = true }
                    GlassPicker(
                        open = memberPick.value,
                        onDismiss = { memberPick.value = false },
                        options = data.members.map { (id, member) -> PickerOption(id = id, label = member.name, avatar = member.avatar, filled = true) }.sortedBy { it.label },
                        selected = allowed.value,
                        multi = true,
                        icon = "person",
                        onToggle = { option -> allowed.value = if (allowed.value.contains(option.id)) allowed.value - option.id else allowed.value + option.id },
                    )
                }
            }
        }
    }
}
