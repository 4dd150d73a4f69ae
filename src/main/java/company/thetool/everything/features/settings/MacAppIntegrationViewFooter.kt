/*
 * Renders footer links: an optional add-computer link and an external download-page link.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.EverythingApp

@Composable
fun MacAppIntegrationViewFooter(showSetup: Boolean, addingAnother: MutableState<Boolean>) {
    // Hidden while setup already shows; clicking sets addingAnother so the caller can show setup.
    if (!showSetup) {
        MSTextLink("Add another computer", onClick = remember { { addingAnother.value = true; Unit } })
    }
    MSTextLink("Shareable download page", external = true,
        onClick = remember { {
            openInBrowser(EverythingApp.context, "https://app.example/download/mac")
            Unit
        } },
    )

}
