/*
 * Lets the user choose an owner from store.members. The current selection comes from
 * store.ownerId, and each pick is written back through setOwner.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption

/** Owner picker built on [SeqPickerField]. */
@Composable
internal fun SeqBuilderOwnerPicker(store: SeqBuilderStore) {
    // Null when ownerId is unset or matches no member. In that case the label falls back to the
    // prompt, the field is marked empty and no avatar is shown.
    val selected = store.members.firstOrNull { it.id == store.ownerId }
    SeqPickerField(
        label = selected?.display ?: "Select owner",
        options = store.members.map {
            // The email appears as a caption only when it differs from the display name, so the
            // same text is not shown twice.
            PickerOption(id = it.id, label = it.display, avatarUrl = it.avatarUrl, isPerson = true, caption = it.email.takeIf { e -> e != it.display })
        },
        selected = setOfNotNull(store.ownerId),
        searchHint = "owner",
        empty = selected == null,
        field = Palette.field,
        leading = if (selected != null) {
            { Avatar(selected.display, selected.avatarUrl, 24.dp) }
        } else {
            null
        },
        onSelect = { store.setOwner(it.id) },
    )
}
