/*
 * Builds a settings card around a script-tag string whose data-key comes from the model's
 * settings. The string is shown in a selectable box that scrolls sideways. The header action calls
 * onRotate. It is dimmed and disabled while model.saving is true, and its label shimmers during
 * that time. A copy button puts the same string on the clipboard, shows a toast and swaps its icon
 * for about 1.5 seconds using a local flag.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Capsule
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Install snippet card: shows the embed snippet with a copy button and a rotate-key action.
@Composable
internal fun SnippetSection(model: WCModel, onRotate: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the flag survives recomposition; it is dropped and starts false again whenever
    // this composable leaves and re-enters composition.
    val copied = remember { mutableStateOf(false) }
    // A null settings map, a missing "embed_key" entry or a null str all collapse to an empty key,
    // so the card still renders with data-key="".
    val key = model.settings?.get("embed_key")?.str.orEmpty()
    // Rebuilt on every recomposition, so once the model holds a new key after a rotation, both the
    // displayed text and the copied text use it.
    val snippet = "<script src=\"https://chat-widget.example/widget.js\" data-key=\"$key\" async></script>"

    WCCard(
        id = "chat-install-snippet",
        title = "Install snippet",
        help = "Paste this just before `</body>` on any site you want the chat to appear on. " +
            "The widget follows the page's light/dark cue (`html.dark` or system preference). " +
            "Optional: add `data-appearance=\"dark\"` or `data-appearance=\"light\"` on the script tag to pin the mode.",
        spans = true,
        trailing = {
            Row(
                Modifier
                    .height(32.dp)
                    .alpha(if (model.saving) 0.6f else 1f)
                    .tap(enabled = !model.saving) { onRotate() }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                IconView(Icon.refresh, 14.dp, color = Palette.ink)
                // The label shimmers only while model.saving is true, the same condition that dims
                // the row and blocks further taps.
                ShimmerText(
                    "Rotate key",
                    shimmer = model.saving,
                    style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                )
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // horizontalScroll gives the text unbounded width, so the long tag stays on one line
            // and scrolls instead of wrapping.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(ContinuousShape(16.dp))
                    .background(SettingsTheme.control)
                    .border(0.5.dp, Palette.hairline, ContinuousShape(16.dp))
                    .horizontalScroll(rememberScrollState())
            ) {
                // SelectionContainer lets users select the text by hand as an alternative to the
                // copy button.
                SelectionContainer { Text(snippet) }
            }
            Box(
                Modifier
                    .width(34.dp)
                    .height(28.dp)
                    .clip(Capsule)
                    .background(SettingsTheme.control)
                    .border(1.dp, SettingsTheme.controlBorder, Capsule)
                    .tap {
                        // The copied text is exactly the displayed snippet, so the two cannot
                        // drift apart.
                        copyToClipboard(context, snippet, "Snippet")
                        SettingsToaster.success("Copied")
                        copied.value = true
                        // The reset runs in the composition's coroutine scope, so it is cancelled
                        // if the card leaves composition before the delay ends.
                        scope.launch {
                            delay(1500)
                            copied.value = false
                        }
                    }
                    .semanticsLabel("Copy"),
                contentAlignment = Alignment.Center,
            ) {
                // The check icon appears while copied is true, roughly 1500 ms after each tap.
                IconView(if (copied.value) Icon.check else Icon.copy, 14.dp, color = Palette.ink)
            }
        }
    }
}
