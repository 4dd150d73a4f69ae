/*
 * Renders the new-plan sheet as a header plus a scrolling column of buttons. Every button, like
 * the header's close action, clears choosingTemplate before anything else, so the sheet hides as
 * soon as a choice is made. Each button then calls createPlan: the blank option with a null
 * template id, and each template option with that template row's id.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.SheetHeader

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the new-plan sheet: a blank plan, or one started from
 * any of the first eight templates.
 */
@Composable
internal fun ColumnScope.plansScreenSheetContent(
    choosingTemplate: MutableState<Boolean>,
    scope: CoroutineScope,
    nav: AppNav,
    plansData: MutableState<PlansData?>,
) {

    SheetHeader(
        title = "New plan",
        onClose = { choosingTemplate.value = false },
    )

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(Metrics.gutter),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {

        // Starts creation with no template, passing null as the template id.
        OatButton(label = "Blank plan", icon = Icon.plus,
            onClick = {
                choosingTemplate.value = false
                createPlan(scope, nav, null)
            })

        // While plansData is null or holds no templates, only the blank button is shown.
        plansData.value?.templates?.take(8).orEmpty().forEach { t ->
            val name = t["name"].text ?: "template"
            // The label falls back to "template" when the row has no name text; if the id text is
            // missing, createPlan receives null, just as it does for the blank option.
            OatButton(label = "From $name", icon = Icon.navTemplates,
                onClick = {
                    choosingTemplate.value = false
                    createPlan(scope, nav, t["id"].text)
                })
        }

        // Leaves a gap after the last button, inside the scrolling area.
        Spacer(Modifier.height(12.dp))
    }
}
