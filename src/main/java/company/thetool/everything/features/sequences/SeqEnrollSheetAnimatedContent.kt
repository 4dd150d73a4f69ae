/*
 * Renders the body of a two-page enrollment sheet inside an animated content transition: page 0 is
 * a searchable contact picker and every other page is a template review. All state arrives as
 * MutableState holders owned by the caller. The code writes back only the search text and the
 * template overrides directly; selection changes go through onToggle, so the caller decides how
 * the selected list changes. Chips and list checkmarks both read the same selected list, so they
 * stay in step after every toggle.
 */
package company.thetool.everything.features.sequences

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

/** Content of the enroll sheet: contact picker on page 0, template review otherwise. */
@Composable
internal fun AnimatedContentScope.SeqEnrollSheetAnimatedContent(
    page: Int,
    search: MutableState<String>,
    selected: MutableState<List<String>>,
    contacts: MutableState<List<SeqPickContact>>,
    loading: MutableState<Boolean>,
    needsOwnExtension: MutableState<Boolean>,
    steps: MutableState<List<SeqStep>>,
    overrides: MutableState<Map<String, Map<String, String>>>,
    failure: MutableState<String?>,
    onToggle: (String) -> Unit,
) {
    // Only exactly 0 selects the picker; any other value, including negative numbers, falls
    // through to the review branch.
    if (page == 0) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The trailing lambda stores each edit into search, which recomposes this function and
            // reapplies the filter further down.
            SeqSearchField(
                "Search people...",
                search.value,
                Modifier
                    .padding(horizontal = Metrics.gutter)
                    .padding(top = 12.dp)
                    .fillMaxWidth(),
            ) { search.value = it }

            // -- Selected chips --
            if (selected.value.isNotEmpty()) {
                // Scrolls sideways so a long selection stays on one line; rememberScrollState
                // keeps the offset across recompositions.
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = Metrics.gutter),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Chips follow the order of the selected list, not the order of the contacts
                    // list.
                    for (id in selected.value) {
                        // Each chip does a linear search of contacts. An id with no matching
                        // contact, for example while contacts are still loading, is silently
                        // skipped, so fewer chips than selected ids can appear.
                        val person = contacts.value.find { it.id == id }
                        if (person != null) {
                            // Tapping a chip calls onToggle with the same id a list row uses, so
                            // it acts as the remove control for that selection.
                            Row(
                                Modifier
                                    .height(30.dp)
                                    .clip(capsule)
                                    .background(Palette.chipFill)
                                    .border(1.dp, Palette.chipBorder, capsule)
                                    .tap { onToggle(id) }
                                    .padding(start = 4.dp, end = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Avatar(person.name, person.imageUrl, size = 22.dp)
                                // Falls back from name to email to an empty string, matching the
                                // title rule used in the list rows.
                                Text(
                                    person.name ?: person.email ?: "",
                                    style = Type.sans(13.sp, FontWeight.Medium, Palette.ink),
                                    maxLines = 1,
                                )
                                IconView(Icon.x, size = 10.dp, tint = Palette.secondary)
                            }
                        }
                    }
                }
            }

            // -- Contact list --
            val query = search.value.lowercase()
            // Case-insensitive substring match on name or email, with nulls treated as empty. The
            // query is not trimmed, so a lone space still filters. For example, "ann" matches the
            // name "Joanna".
            val shown = if (query.isEmpty()) contacts.value else contacts.value.filter {
                (it.name ?: "").lowercase().contains(query) ||
                    (it.email ?: "").lowercase().contains(query)
            }
            // imePadding keeps the end of the list above the soft keyboard while the search field
            // has focus.
            LazyColumn(Modifier.fillMaxWidth().imePadding()) {
                // Loading takes priority, so any contacts already present are hidden until the
                // flag clears.
                if (loading.value) {
                    item {
                        Text(
                            "Loading contacts...",
                            style = Type.sans(14.sp, null, Palette.secondary),
                            modifier = Modifier.padding(vertical = 18.dp),
                        )
                    }
                } else if (shown.isEmpty()) {
                    // Shown both when no contacts are loaded and when none match the current
                    // query.
                    item {
                        Text(
                            "No contacts",
                            style = Type.sans(14.sp, null, Palette.secondary),
                            modifier = Modifier.padding(vertical = 18.dp),
                        )
                    }
                } else {
                    // Keying by id keeps row identity stable as the filter changes. Ids must be
                    // unique within shown, because LazyColumn rejects duplicate keys.
                    items(shown, key = { it.id }) { c ->
                        val on = c.id in selected.value
                        val title = c.name ?: c.email ?: ""
                        // Skips null parts. Job title "Engineer" with company "Acme" gives
                        // "Engineer · Acme", and a single value gives just that value. When both
                        // are null the result is empty and the second line is left out.
                        val role = listOfNotNull(c.jobTitle, c.company).joinToString(" · ")
                        // The whole fixed-height row is the tap target, and its fill switches to
                        // the hover color when the contact is selected.
                        Row(
                            Modifier.fillMaxWidth().height(52.dp)
                                .clip(ContinuousShape(12.dp))
                                .background(
                                    if (on) Palette.rowHover else Palette.canvas,
                                    ContinuousShape(12.dp),
                                )
                                .tap { onToggle(c.id) }
                                .padding(start = 8.dp, end = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(11.dp),
                        ) {
                            // Draws a checkbox-like square that turns to the accent color and
                            // shows a check mark when the contact is selected.
                            Box(
                                Modifier.size(18.dp)
                                    .clip(ContinuousShape(5.dp))
                                    .background(
                                        if (on) Palette.accent else Palette.rule,
                                        ContinuousShape(5.dp),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (on) {
                                    IconView(Icon.check, size = 11.dp, tint = Palette.onAccent)
                                }
                            }
                            Avatar(c.name, c.imageUrl, size = 30.dp)
                            // weight(1f) gives the text whatever width the checkbox and avatar
                            // leave, so long titles ellipsize rather than push the row wider.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    title,
                                    style = Type.sans(14.5.sp, FontWeight.Medium, Palette.ink),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                if (role.isNotEmpty()) {
                                    Text(
                                        role,
                                        style = Type.sans(11.5.sp, null, Palette.secondary),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    } else {
        // The review page scrolls vertically and pads for the keyboard, since the template fields
        // below can be edited.
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(Metrics.gutter),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The warning appears only when the caller has set this flag; it does not block
            // enrolling.
            if (needsOwnExtension.value) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(SeqColors.amber.copy(alpha = 0.1f), ContinuousShape(14.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    IconView(Icon.warning, size = 15.dp, tint = SeqColors.amber)
                    Text(
                        "This sequence has automatic LinkedIn or X steps, which only run on your own Chrome extension. Enroll now and those steps will queue until it checks in.",
                        style = Type.sans(12.sp, color = Palette.ink),
                    )
                }
            }
            // The callback replaces the whole overrides map with the value SeqTemplateFields
            // supplies, and the current map is passed back in so edits persist across
            // recompositions.
            SeqTemplateFields(
                steps.value,
                "Review and optionally edit the templates before enrolling. Changes here only apply to this enrollment batch.",
                "No template steps in this sequence.",
                overrides.value,
            ) { overrides.value = it }
            // The error text appears below the templates only while failure holds a non-null
            // message.
            failure.value?.let {
                Text(it, style = Type.caption.copy(color = Palette.danger))
            }
        }
    }
}
