/*
 * Settings helpers for a bubble image: a small text-and-icon button, plain get and set wrappers
 * for a Boolean MutableState, and the steps around the system photo picker. launchBubblePick opens
 * the picker, and bubblePickResult takes the picked Uri and passes it, with an uploading flag and
 * a Context, to pickBubbleIcon in a coroutine. bubbleSelected gives haptic feedback and stores a
 * chosen image id on WCModel asynchronously.
 */
package company.thetool.everything.features.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

internal fun readBubbleFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBubbleFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
internal fun SmallGhost(label: String, icon: Icon, disabled: Boolean, onTap: () -> Unit) {
    Row(
        modifier = Modifier
            .height(32.dp)
            .alpha(if (disabled) 0.5f else 1f)
            .tap(enabled = !disabled, onTap = onTap)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the exact label "Remove" turns the icon Palette.Secondary; any other label,
        // including "remove", uses Palette.Ink.
        IconView(
            icon = icon,
            size = 12.dp,
            color = if (label == "Remove") Palette.Secondary else Palette.Ink,
        )
        Text(
            text = label,
            style = Type.sans(12.sp, FontWeight.Medium,
                if (label == "Remove") Palette.Secondary else Palette.Ink),
        )
    }
}

private fun bubbleSelected(scope: kotlinx.coroutines.CoroutineScope, selection: WCModel, id: String) {
    Haptic.selection()
    // The id is set inside a coroutine, so this returns before the model changes, and the haptic
    // fires even if that write later fails.
    scope.launch { selection.setBubbleImageId(id) }
}

internal fun launchBubblePick(launcher: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, android.net.Uri?>) {
    // ImageOnly limits the picker to images, so videos cannot come back as the result.
    launcher.launch(androidx.activity.result.PickVisualMediaRequest(
        androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly,
    ))
}

internal fun bubblePickResult(scope: kotlinx.coroutines.CoroutineScope, selection: WCModel, uploadingState: MutableState<Boolean>, context: Context, u: android.net.Uri?) {
    // The picker reports null when the user cancels.
    if (u == null) return
    // The work runs in the caller's scope, so cancelling that scope also cancels the pick
    // handling.
    scope.launch { pickBubbleIcon(selection, uploadingState, context, u) }
}
