package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import kotlinx.coroutines.launch

/** A small status capsule on [fill]. */
@Composable
fun CStatusPill(label: String, fill: Color) {
    Text(
        label, maxLines = 1, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink),
        modifier = Modifier.height(22.dp).clip(capsule).background(fill).padding(horizontal = 9.dp, vertical = 3.dp),
    )
}

/** A document's status ("draft", "sent", "completed", "cancelled"). */
@Composable
fun DocumentStatusPill(status: String) =
    CStatusPill(CStatus.documentLabels[status] ?: CStatus.cap(status), CStatusColors.color("document", status).copy(alpha = 0.6f))

/** A recipient's signing status ("pending", "sent", "opened", "signed"). */
@Composable
fun RecipientStatusPill(status: String) =
    CStatusPill(CStatus.recipientLabels[status] ?: CStatus.cap(status), CStatusColors.color("document_recipient", status).copy(alpha = 0.6f))

private val visibilities = listOf(
    Triple("private", "Only me", Icon.lock),
    Triple("workspace", "Workspace", Icon.globe),
)

/** Who can see document [docId]: a pill opening a menu that stores the choice. */
@Composable
fun CVisibilityMenu(docId: String, current: String) {
    val scope = rememberCoroutineScope()
    val shown = remember(docId, current) { mutableStateOf(current) }
    val info = visibilities.firstOrNull { it.first == shown.value } ?: visibilities[1]
    GlassMenu(trigger = {
        Row(
            Modifier.height(22.dp).clip(capsule).background(Palette.oat).padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            IconView(info.third, 11.dp, tint = Palette.secondary)
            Text(info.second, maxLines = 1, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink))
        }
    }) {
        visibilities.forEach { (value, label, icon) ->
            item(label, icon, selected = value == shown.value, onClick = {
                val before = shown.value
                shown.value = value
                scope.launch {
                    try {
                        CAPI.update("documents", docId, mapOf("visibility" to value))
                    } catch (e: Exception) {
                        shown.value = before
                        CToasts.show(cMessage(e, "Couldn't change visibility"), true)
                    }
                }
            })
        }
    }
}
