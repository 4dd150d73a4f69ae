/*
 * Renders one To or Cc section of the mail composer and sends its user actions to shared composer
 * state. The chips come from `tools.to` or `tools.cc`, chosen by the `cc` flag. Holding a chip
 * moves it to the other section, and tapping its x removes it; any non-null message returned by
 * either call is shown as a toast. The field's text lives in a draft map keyed by the same flag,
 * so both sections can share one map, one token and one suggestion list. Suggestions appear only
 * in the section whose flag matches the token.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope

// One recipient section (To or Cc) of the composer sheet: the recipient chips, the address
// field and the address suggestions shown for the section that is being typed in.
@Composable
internal fun inboxRecipientsContentZone(
    tools: InboxComposerTools,
    suggestScope: CoroutineScope,
    recipientDraft: MutableState<Map<Boolean, String>>,
    suggestToken: MutableState<Boolean?>,
    suggestions: MutableState<List<Triple<String, String?, String>>>,
    cc: Boolean,
) {
    // With `cc` true, the chips are read from `tools.cc`; otherwise they are read from `tools.to`.
    val recipients = if (cc) tools.cc else tools.to
    val fieldShape = ContinuousShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(fieldShape)
            .background(Palette.card)
            .border(1.dp, Palette.cardBorder, fieldShape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = if (cc) "CC" else "TO",
            style = Type.sans(10.sp, FontWeight.Medium, Palette.secondary).copy(letterSpacing = 0.8.sp)
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            for (recipient in recipients) {
                // The last remaining To recipient can't be removed.
                val removable = cc || tools.to.size > 1 || tools.cc.isNotEmpty()
                // The hold handler passes `toCc = !cc`, so a chip always goes to the other
                // section. The empty `onClick` means a short tap does nothing. When there is no x
                // button, the end padding grows from 2dp to 10dp.
                Row(
                    modifier = Modifier
                        .height(28.dp)
                        .clip(capsule)
                        .background(Palette.ground)
                        .border(1.dp, Palette.cardBorder, capsule)
                        .tap(
                            onHold = {
                                tools.moveRecipient(recipient, toCc = !cc)?.let { Toasts.show(it) }
                            },
                            onClick = {}
                        )
                        .padding(start = 4.dp, end = if (removable) 2.dp else 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // The chip's avatar gets the display name and a null initial. Suggestion rows
                    // pass an explicit initial instead.
                    Avatar(tools.displayName(recipient), null, size = 18.dp)
                    Text(
                        text = tools.displayName(recipient),
                        style = Type.sans(13.sp, FontWeight.Medium, Palette.ink),
                        maxLines = 1
                    )
                    // Chips that are not removable get no x button. Their only action is the
                    // hold-to-move gesture.
                    if (removable) {
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .tap(onClick = {
                                    tools.removeRecipient(recipient)?.let { Toasts.show(it) }
                                }),
                            contentAlignment = Alignment.Center
                        ) {
                            IconView(Icon.x, 10.dp, tint = Palette.secondary)
                        }
                    }
                }
            }
        }
        // `orEmpty` turns a missing entry into an empty string. A section nobody has typed in yet
        // therefore shows a blank field with its placeholder.
        val draft = readRecipientDrafts(recipientDraft)[cc].orEmpty()
        val placeholder = if (cc) "Add to Cc..." else "Add to To..."
        // The field always shows the draft map's entry for this section. Typed text appears only
        // once the change handler, given this section's flag and the raw text, stores it there.
        // Pressing submit hands the same shared state to `onAddPendingRecipient`.
        PlainField(
            value = draft,
            onChange = {
                onRecipientTextChanged(
                    cc,
                    suggestToken,
                    tools,
                    recipientDraft,
                    suggestions,
                    suggestScope,
                    it
                )
            },
            placeholder = placeholder,
            style = Type.sans(14.sp, color = Palette.ink),
            keyboardType = KeyboardType.Email,
            capitalization = KeyboardCapitalization.None,
            autoCorrect = false,
            onSubmit = {
                onAddPendingRecipient(
                    cc,
                    recipientDraft,
                    tools,
                    suggestions
                )
            },
            modifier = Modifier.fillMaxWidth()
        )
        // The token is a nullable Boolean. Null matches neither section, so no list is shown
        // anywhere. True shows the list under Cc only, and false shows it under To only. An empty
        // list hides the rows even when the token matches.
        if (readSuggestToken(suggestToken) == cc && readSuggestions(suggestions).isNotEmpty()) {
            for (suggestion in readSuggestions(suggestions)) {
                // The triple holds the address first, then an optional display name, then the
                // initial that is passed to Avatar.
                val address = suggestion.first
                val name = suggestion.second
                val initial = suggestion.third
                // Tapping a row passes only this section's flag and the address, along with the
                // shared state, to `onSuggestionSelected`.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tap(onClick = {
                            onSuggestionSelected(
                                cc,
                                address,
                                tools,
                                recipientDraft,
                                suggestions
                            )
                        })
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // When the name is null, the avatar is labelled with the address instead.
                    Avatar(name ?: address, initial, size = 22.dp)
                    Column {
                        // A null name still renders as an empty line above the address, so every
                        // row has two text lines.
                        Text(
                            name ?: "",
                            style = Type.sans(13.sp, FontWeight.Medium, Palette.ink)
                        )
                        Text(
                            address,
                            style = Type.sans(
                                12.sp,
                                color = Palette.secondary
                            )
                        )
                    }
                }
            }
        }
    }
}
