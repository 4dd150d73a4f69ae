/*
 * Renders each entry of the payload's actions array as a card section whose look depends on its
 * "state" string. Pending entries get Dismiss and Approve buttons that launch teamBriefDismiss or
 * teamBriefApprove in the caller's scope, handing them the shared data, refs and error states
 * along with the brief and query. Any other state replaces the buttons with a right-aligned status
 * line.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/** The brief card body: the brief's actions in a divided card, with a hairline
 *  between items. Approve/Dismiss launch the update in place; a decided item
 *  stays listed at reduced opacity together with its status. */
@Composable
internal fun TeamBriefViewItemContent(
    payload: JsonElement,
    scope: CoroutineScope,
    brief: JsonElement,
    data: androidx.compose.runtime.MutableState<JsonElement?>,
    refs: androidx.compose.runtime.MutableState<BriefRefIndex?>,
    query: String,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    val actions = payload.list("actions")
    actions.forEachIndexed { index, action ->
        if (index > 0) Hairline()
        // An action with no state field counts as pending, so it is drawn at full opacity with
        // buttons.
        val state = action.s("state") ?: "pending"
        // Every non-pending state, including unrecognised values, is dimmed to 0.55 alpha.
        Column(
            Modifier.padding(14.dp).alpha(if (state == "pending") 1f else 0.55f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A missing label still draws an empty Text, so each section keeps its first line.
            Text(action.s("label").orEmpty(), style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
            // The target line is drawn only when targetLabel is present.
            action.s("targetLabel")?.let {
                Text(it, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.5f)))
            }
            Text(action.s("reason").orEmpty(), style = Type.sans(13.sp, color = BriefInk.muted2, lineHeight = 18.sp))
            if (state == "pending") {
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weighted spacer takes the free width, pushing both buttons to the row's
                    // right end.
                    Spacer(Modifier.weight(1f))
                    QuietButton("Dismiss", onClick = { scope.launch { teamBriefDismiss(action, brief, query, data, refs, error) } })
                    StickerButton("Approve", onClick = { scope.launch { teamBriefApprove(action, brief, query, data, refs, error) } })
                }
            } else {
                // Any state other than approved or failed reads "Dismissed". A failed action shows
                // its own error text, or "Failed" when that field is absent.
                val status = when (state) {
                    "approved" -> "Approved"
                    "failed" -> action.s("error") ?: "Failed"
                    else -> "Dismissed"
                }
                // Only failed uses the danger colour; every other decided status uses the
                // secondary colour.
                val failed = state == "failed"
                Text(
                    status,
                    Modifier.fillMaxWidth(),
                    textAlign = TextAlign.End,
                    style = Type.sans(12.sp, FontWeight.Medium, if (failed) Palette.danger else Palette.secondary),
                )
            }
        }
    }
}
