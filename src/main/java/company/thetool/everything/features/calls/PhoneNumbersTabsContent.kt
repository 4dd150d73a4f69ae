/*
 * Renders the header above a non-empty phone number list: a three-way tab strip followed by the
 * same add-number button as the empty state. A tab pick updates the caller's tab state and also
 * saves it in app preferences.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.EverythingApp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics

import kotlinx.serialization.json.JsonObject

@Composable
internal fun LazyItemScope.PhoneNumbersTabsContent(
    list: List<JsonObject>,
    tab: MutableState<String>,
    importing: MutableState<Boolean>,
) {
    Column(Modifier.padding(horizontal = Metrics.gutter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each pair is a stored key and a display label, and only the Numbers label is computed.
        // For example, three numbers give the label "Numbers (3)".
        CapsuleTabs(
            listOf("numbers" to "Numbers (${list.size})", "caller-id" to "Caller ID", "texting" to "Texting"),
            tab.value,
            select = {
                tab.value = it
                EverythingApp.prefs.edit().putString("calls.numbers.tab", it).apply()
            },
        )
        // Raises the same importing flag as the empty-state button, so both entry points start the
        // same import.
        OutlineButton("Add your number", Icon.phone, onClick = { importing.value = true })
    }
}
