package company.thetool.everything.features.docs

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.glass
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A '/' command is a Triple: the block it was typed in, what follows the '/', and how many characters the typed
// "/query" takes at the block's start (0 when the menu came from the keyboard bar's plus).

/** The block styles matching [anchor] (what follows the '/'), one row each; nothing shows when none match. */
@Composable
fun SlashMenu(anchor: String, onPick: (DocBlockStyle) -> Unit) {
    val styles = DocBlockStyle.entries.filter { it.matches(anchor) }
    if (styles.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).glass(ContinuousShape(12.dp), fill = Palette.panel)
            .heightIn(max = 320.dp).verticalScroll(rememberScrollState()).padding(vertical = 6.dp),
    ) {
        for (style in styles) {
            Column(Modifier.fillMaxWidth().tap { onPick(style) }.padding(horizontal = 14.dp, vertical = 7.dp)) {
                Text(style.label, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                Text(style.detail, style = Type.sans(12.sp, color = Palette.secondary))
            }
        }
    }
}

/** A pick from the '/' menu: the typed "/query" leaves the block; a text style turns the emptied block into it (or
 *  adds a block of it below one with text); a divider, table, image or sub-page goes in below the block. */
fun applySlash(
    slash: Triple<String, String, Int>,
    store: DocEditorStore,
    plusFor: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    scope: CoroutineScope,
    photoAfter: MutableState<String?>,
    nav: AppNav,
    style: DocBlockStyle,
) {
    val (id, _, typed) = slash
    plusFor.value = null
    val block = store.block(id) ?: return
    if (typed > 0) store.setText(id, block.text.splice(0, typed, ""))
    when (style) {
        DocBlockStyle.Divider -> store.insertDivider(id)
        DocBlockStyle.Table -> store.insertTable(id)
        DocBlockStyle.Image -> {
            photoAfter.value = id
            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        DocBlockStyle.Page -> {
            // The new page opens only while this page is still shown: its link may have been tapped meanwhile.
            val shown = nav.currentHref
            scope.launch { store.addPage(id)?.takeIf { nav.currentHref == shown }?.let { openPage(nav, it) } }
        }
        else -> if (store.block(id)?.text?.isEmpty != false) store.convert(id, style) else store.insertBlock(style, id)
    }
}
