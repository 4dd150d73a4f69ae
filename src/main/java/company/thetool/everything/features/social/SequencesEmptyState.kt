/*
 * Draws the placeholder item shown when no engagement sequences exist: a centered column with a
 * circular icon badge, a title, a hint line and a button. The button is its only interaction; it
 * sets the caller's shared creating flag to true, and the code reading that state reacts to it.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * The caller owns creating; this item only ever writes true to it, so setting it back to false is
 * left to other code.
 */
internal class SequencesEmptyState(
    val creating: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Side padding of 40 dp, vertical padding of 60 dp and 8 dp gaps frame the block; the 48
        // dp oat circle holds a 24 dp icon tinted at half opacity.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 60.dp), verticalArrangement = Arrangement.spacedBy(space = 8.dp), horizontalAlignment = Alignment.CenterHorizontally, content = { Box(modifier = Modifier.size(48.dp).clip(shape = CircleShape).background(color = Palette.oat), contentAlignment = Alignment.Center, content = { IconView(icon = Icon.navSequences, size = 24.dp, tint = Palette.ink.copy(alpha = 0.5f)) })
        Text("No engagement sequences yet", style = Type.sans(16.sp, weight = FontWeight.Medium, color = Palette.ink))
        Text("Create one to schedule recurring LinkedIn posts, comments, and reactions.", style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.55f)), textAlign = TextAlign.Center)
        GlassCapsuleButton(title = "+ Sequence", tint = Palette.ink, modifier = Modifier.padding(top = 8.dp), onClick = remember { { creating.value = true } }) })
    }
}
