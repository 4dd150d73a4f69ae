/*
 * Shows the website input of the new-company form, bound to the shared website state through its
 * getter and setter, and requests a URL-style keyboard through KeyboardType.Uri.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

internal class RecordNewCompanyWebsiteField(private val website: MutableState<String>) {
    @Composable
    fun Content() {
        RecordTextField(
            value = recordNewCompanyWebsite(website),
            onChange = { setRecordNewCompanyWebsite(website, it) },
            placeholder = "https://example.com",
            keyboard = KeyboardType.Uri
        )
    }
}
