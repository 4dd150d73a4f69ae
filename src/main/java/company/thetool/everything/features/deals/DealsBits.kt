package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

/** Shown in a board column that holds no deals. */
@Composable
internal fun EmptyColumnHint() {
    Text(
        "No deals",
        style = Type.sans(13.sp, color = Palette.secondary),
        modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
    )
}

/** The "+ Add deal" row at the foot of a board column. */
@Composable
internal fun AddCardButton(onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().tap(onClick = onClick).padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        Text("+ Add deal", style = Type.sans(14.sp, color = Palette.secondary))
    }
}

/** A value that opens a menu of [options] (value to label); picking one calls [onChoose]. */
@Composable
internal fun ChoiceMenu(value: String, options: List<Pair<String, String>>, onChoose: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        Text(value, style = Type.sans(14.sp, color = Palette.ink), modifier = Modifier.tap { open = true })
        AnchoredPanel(expanded = open, onDismiss = { open = false }) {
            options.forEach { (v, label) ->
                MenuRow(label, checked = label == value, onClick = { open = false; onChoose(v) })
            }
        }
    }
}

/** Shows [message] as an error toast, unless the failure is a cancellation. */
internal fun dealToastFailure(error: Exception, message: String) {
    if (error is CancellationException) throw error
    Toasts.error(message)
}

/** Loads a deal's comments into [comments]; a failure is kept in [failed]. */
internal suspend fun loadComments(dealId: String, comments: MutableState<List<JsonObject>>, failed: MutableState<String?>) {
    try {
        comments.value = DealsService.comments(dealId)
        failed.value = null
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        failed.value = e.message ?: "Couldn't load comments."
    }
}
