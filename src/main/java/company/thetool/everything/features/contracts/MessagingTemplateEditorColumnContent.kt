/*
 * Renders the channel-dependent part of a messaging template editor inside a caller's column,
 * reading and writing state through MutableState holders that the caller owns. A subject section
 * appears only for email. It shows either an attached subject component as a chip or a free-text
 * field. The body section lists component and snippet chips above a text field. Both text fields
 * write their text back on each edit and record which field has focus. The Insert button only
 * raises the insertOpen flag.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** Channel-dependent editor sections: subject (email only) + body/components/snippets/insert/variables row. */
@Composable
internal fun ColumnScope.MessagingTemplateEditorColumnContent(
    channels: MutableState<List<String>>,
    subjectComponent: J?,
    attachedComponents: MutableState<List<J>>,
    attachedSnippets: MutableState<List<J>>,
    subject: MutableState<String>,
    focus: MutableState<String>,
    bodyHtml: MutableState<String?>,
    body: MutableState<String>,
    insertOpen: MutableState<Boolean>,
    // Renders an attached component (true) or snippet (false) chip with its preview text.
    chip: @Composable (J, Boolean, String) -> Unit,
) {
    // The subject section renders only when "email" is among the selected channels; otherwise only
    // the body section appears.
    if (channels.value.contains("email")) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            CLabel("Subject")
            if (subjectComponent != null) {
                // The chip preview falls back from the "subject" text to "name", then to an empty
                // string.
                chip(subjectComponent, true, subjectComponent["subject"].text ?: subjectComponent["name"].text ?: "")
            } else {
                // This field is shown only when no subject component is attached; gaining focus
                // stores "subject" in focus.
                CWellField(
                    "e.g. Following up on our conversation, {{first_name}}",
                    subject.value,
                    modifier = Modifier.onFocusChanged { if (it.hasFocus) focus.value = "subject" }
                ) { subject.value = it }
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // The label changes whenever bodyHtml is non-null, but the field below still edits only
        // body.
        CLabel(if (bodyHtml.value != null) "Body (plain-text fallback)" else "Body")
        // Components of type "subject_line" are skipped, so they never appear as body chips.
        attachedComponents.value.filterNot { it["type"].text == "subject_line" }.forEach { c ->
            chip(c, true, c["body"].text ?: "")
        }
        // Snippets pass false to chip, marking them as snippets rather than components.
        attachedSnippets.value.forEach { s ->
            chip(s, false, s["body"].text ?: "")
        }

        // The Insert hint shows only when both lists are empty; for example, one snippet and no
        // components gives "Add more text below...".
        val placeholder = if (attachedComponents.value.isEmpty() && attachedSnippets.value.isEmpty()) {
            "Write your template content... Tap Insert to add components, variables, or snippets"
        } else "Add more text below..."
        // Gaining focus stores "body" in focus.
        CWellField(
            placeholder, body.value, minLines = 6,
            modifier = Modifier.onFocusChanged { if (it.hasFocus) focus.value = "body" }
        ) { body.value = it }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // This code only sets insertOpen to true and never resets it.
            OatButton("Insert", Icon.plus) { insertOpen.value = true }
            Spacer(Modifier.weight(1f))
            Text(
                "Variables use {{name}}, | inside one for a fallback",
                style = Type.sans(11.sp, color = Palette.secondary)
            )
        }
    }
}
