/*
 * Invite sheet input logic over caller-owned Compose states: the getters and setters just read or
 * write a state's value, and onInviteInputChange splits typed text into tokens that addInviteEmail
 * checks and appends.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal fun getInviteSheetText(state: MutableState<String>): String = state.value

internal fun getInviteSheetEmails(state: MutableState<List<String>>): List<String> = state.value

internal fun getInviteSheetRole(state: MutableState<String>): String = state.value

private fun getInviteSheetSendWelcome(state: MutableState<Boolean>): Boolean = state.value

internal fun setInviteSheetText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setInviteSheetEmails(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

internal fun setInviteSheetSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setInviteSheetSendWelcome(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun addInviteEmail(emails: MutableState<List<String>>, input: MutableState<String>, raw: String) {
    val email = raw.trim().lowercase()
    if (email.isEmpty()) return
    // Needs non-space text, an @, more text and a dot with text after it; a failure shows a toast
    // and leaves the list unchanged.
    if (!email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) {
        SettingsToaster.error("\"$email\" is not a valid email")
        return
    }
    if (email in getInviteSheetEmails(emails)) {
        SettingsToaster.error("Email already added")
        return
    }
    setInviteSheetEmails(emails, getInviteSheetEmails(emails) + email)
    // Clears the input only when it holds the address just added.
    if (getInviteSheetText(input).trim().lowercase() == email) {
        setInviteSheetText(input, "")
    }
}

// Once a separator is typed or pasted, every complete token is added as an email and
// only the text after the last separator stays in the input.
internal fun onInviteInputChange(input: MutableState<String>, emails: MutableState<List<String>>, value: String) {
    if (value.any { it in ",; \n" }) {
        val tokens = value.split(Regex("[,; \\n]"))
        val trailing = tokens.last()
        tokens.dropLast(1).filter { it.isNotEmpty() }.forEach { addInviteEmail(emails, input, it) }
        setInviteSheetText(input, trailing)
    } else {
        setInviteSheetText(input, value)
    }
}
