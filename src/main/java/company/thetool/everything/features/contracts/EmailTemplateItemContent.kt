/*
 * Draws one email template list entry as a composable object: a box aligned top-start around
 * EmailTemplateRow, where a tap runs OpenTemplateAction with open and the template, and a long
 * press runs DeleteTemplateAction with askDeleteTemplate.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.tap
import kotlinx.serialization.json.JsonElement

internal class EmailTemplateItemContent(
    private val askDeleteTemplate: (J) -> Unit,
    private val template: JsonElement,
    private val open: (String) -> Unit,
    private val store: TemplatesStore,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            modifier = Modifier.tap(
                onLongClick = DeleteTemplateAction(askDeleteTemplate, template),
                onClick = OpenTemplateAction(open, template),
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            EmailTemplateRow(J(template), store)
        }
    }
}
