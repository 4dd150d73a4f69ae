/*
 * Renders the invite sheet's address entry as one chip per collected email followed by a text
 * field. Both states come from the caller, so the chips, placeholder and field text all reflect
 * what the caller holds. Typing, submitting and losing focus route text through helper functions
 * that update those states.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type

@Composable
private fun InviteSheetInputContent(emails: MutableState<List<String>>, input: MutableState<String>) {
    // A chip's callback rebuilds the list with List minus, which drops only the first matching
    // entry, so a duplicated address keeps one chip.
    getInviteSheetEmails(emails).forEach { email ->
        FilterChip(email) { setInviteSheetEmails(emails, getInviteSheetEmails(emails) - email) }
    }
    // The example address shows as placeholder only while no emails are collected.
    PlainField(
        value = getInviteSheetText(input),
        onChange = { onInviteInputChange(input, emails, it) },
        placeholder = if (getInviteSheetEmails(emails).isEmpty()) "name@company.com" else "Add more...",
        modifier = Modifier.widthIn(min = 160.dp),
        textStyle = Type.sans(size = 16.sp),
        keyboardType = KeyboardType.Email,
        imeAction = ImeAction.Next,
        capitalization = KeyboardCapitalization.None,
        // Commit the pending address when the field loses focus
        onFocusChange = { focused -> if (!focused && getInviteSheetText(input).isNotBlank()) addInviteEmail(emails, input, getInviteSheetText(input)) },
        onSubmit = { addInviteEmail(emails, input, getInviteSheetText(input)) },
    )
}
