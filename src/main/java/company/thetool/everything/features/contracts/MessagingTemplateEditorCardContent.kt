package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * Body of the messaging template editor card: owner picker, sharing picker,
 * categories and, for a saved template, its tags and personas.
 */
@Composable
internal fun ColumnScope.MessagingTemplateEditorCardContent(
    id: String?,
    ownerOpen: MutableState<Boolean>,
    owner: J?,
    visibility: MutableState<String>,
    categories: MutableState<List<String>>,
    palette: MutableState<Map<String, String>>,
    categoryOpen: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CLabel("Owner")
        // The same shape is used for both the clip and the border, so the outline follows the
        // clipped background exactly.
        val ownerShape = ContinuousShape(14.dp)
        // Tapping anywhere in the row only sets ownerOpen to true; nothing in this function sets
        // it back to false.
        Row(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(ownerShape)
                .background(Palette.field)
                .border(1.dp, Palette.ink.copy(alpha = 0.14f), ownerShape)
                .tap { ownerOpen.value = true }
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The shown name falls back from the full_name entry to the email entry, and stays
            // null when owner is null or neither lookup yields text.
            val ownerName = owner?.get("full_name")?.text ?: owner?.get("email")?.text
            Avatar(ownerName, owner?.get("avatar_url")?.text, 24.dp, true)
            // A null name shows the "Select owner" placeholder, and the weight lets the text take
            // the space left between avatar and chevron.
            Text(text = ownerName ?: "Select owner", modifier = Modifier.weight(1f), style = Type.sans(15.sp, color = Palette.ink))
            IconView(Icon.chevronDown, 12.dp, tint = Palette.secondary)
        }
    }
    // The picker gets the current visibility string and writes each choice straight back into the
    // shared state.
    SharingPicker(visibility.value) { visibility.value = it }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CLabel("Categories")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (cat in categories.value) {
                // Removing builds a new list without the first occurrence of cat and reassigns it,
                // so ["a","b","a"] becomes ["b","a"]; the chip colour comes from palette and is
                // null for a category it lacks.
                CTagChip(cat, palette.value[cat], onRemove = { categories.value = categories.value - cat })
            }
            // The add button is placed last, so it wraps after the existing chips and only opens
            // the category chooser through categoryOpen.
            OatButton(label = "Add a category…", systemImage = Icon.plus) { categoryOpen.value = true }
        }
    }
    // Tags and personas are only shown for a saved template.
    if (id != null) {
        // Inside the null check id is a non-null String, and it is passed to both fields as their
        // contractId.
        TemplateTagsField(contractId = id)
        TemplatePersonasField(contractId = id)
    }
}
