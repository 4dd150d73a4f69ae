/*
 * Renders the head of a contract detail page with Compose: a title row with an optional company
 * logo, a wrapping row of status tags, a description field and a created/signed caption. The
 * caller owns every state passed in. editingFieldState marks which of "title" or "description" has
 * focus. When that field loses focus, the marker is cleared and saveField receives the current
 * text. Disposal runs the same save for a field that is still marked.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type

/**
 * Header for one contract: editable title and description, status tags, and a created/signed
 * caption. Edits live in the passed states and are saved when a field loses focus or the page is left.
 */
@Composable
internal fun ContractDetailItemContent(
    id: String,
    contract: J,
    external: Boolean,
    status: String,
    // Persists an edited field (name, value) once its input loses focus
    saveField: (field: String, value: String) -> Unit,
    customerState: MutableState<J?>,
    titleState: MutableState<String>,
    descriptionTextState: MutableState<String>,
    editingFieldState: MutableState<String?>,
) {
    // Leaving the page while the title or description has focus saves what was typed, as leaving the field does.
    DisposableEffect(Unit) {
        onDispose {
            // Any other value, including null, means nothing is mid-edit, so nothing is saved.
            when (editingFieldState.value) {
                "title" -> saveField("title", titleState.value)
                "description" -> saveField("description", descriptionTextState.value)
            }
            // Clearing the marker makes a focus-loss callback that fires after this fail its
            // equality check, so it does not save the same field again.
            editingFieldState.value = null
        }
    }
    Column(
        modifier = Modifier.padding(horizontal = Metrics.gutter),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            val customer = customerState.value
            // The logo appears only for external contracts whose customer is non-null. Otherwise
            // the title takes the whole row through its weight.
            if (external && customer != null) {
                CompanyLogo(customer.get("name").text, customer.get("domain").text, size = 34.dp)
            }
            // Newlines are stripped, so the title wraps across up to 3 lines but holds no line
            // breaks. Pasting "A\nB" stores "AB".
            PlainField(
                value = titleState.value,
                onValueChange = { titleState.value = it.replace("\n", "") },
                placeholder = "Document title",
                style = Type.sans(24.sp, FontWeight.Bold, Palette.ink),
                singleLine = false,
                maxLines = 3,
                modifier = Modifier.weight(1f),
                onFocused = { focused ->
                    if (focused) {
                        editingFieldState.value = "title"
                    } else if (editingFieldState.value == "title") {
                        // The marker is cleared only if this field owns it. Blurring a field that
                        // is no longer marked therefore triggers no save.
                        editingFieldState.value = null
                        saveField("title", titleState.value)
                    }
                },
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ContractStatusTags(status, contract, id)
        }
        // Unlike the title, the description keeps typed newlines and shows at most 4 lines.
        PlainField(
            value = descriptionTextState.value,
            onValueChange = { descriptionTextState.value = it },
            placeholder = "Add a description...",
            style = Type.secondary,
            singleLine = false,
            maxLines = 4,
            onFocused = { focused ->
                if (focused) {
                    editingFieldState.value = "description"
                } else if (editingFieldState.value == "description") {
                    editingFieldState.value = null
                    saveField("description", descriptionTextState.value)
                }
            },
        )
        // An external contract with a signed_at date reads "Created X · Signed Y". If signed_at is
        // null, let yields null and orEmpty turns it into "", leaving "Created X". A non-external
        // contract never shows the signed part.
        val created = "Created ${CDate.long(contract["created_at"].date)}" +
            if (external) contract["signed_at"].date?.let { " · Signed ${CDate.long(it)}" }.orEmpty() else ""
        Text(created, style = Type.caption)
    }
}
