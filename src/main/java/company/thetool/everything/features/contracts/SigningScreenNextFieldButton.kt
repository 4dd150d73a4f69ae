/*
 * Draws a pill-shaped accent button with a down chevron and a count of the remaining fields, which
 * jumps the signing screen to its next field. A tap gives a light haptic. When a target field
 * exists, the tap passes it to SigningScreenScrollTo together with the screen's coroutine scope,
 * density, list state, page scale and inked holder.
 */
package company.thetool.everything.features.contracts

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope

class SigningScreenNextFieldButton(
    private val next: SignField?,
    private val scope: CoroutineScope,
    private val density: Density,
    private val listState: LazyListState,
    private val pageScale: MutableState<Float>,
    private val inked: MutableState<String?>,
    private val remaining: List<SignField>,
) {
    /**
     * An extension on AnimatedVisibilityScope, so it can only be called inside such a scope, for
     * example within AnimatedVisibility content.
     */
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        Row(
            modifier = Modifier
                .height(44.dp)
                .clip(CircleShape)
                .background(Palette.accent)
                .tap {
                    // The haptic fires on every tap, even when next is null and nothing else
                    // happens.
                    Haptic.light()
                    if (next != null) SigningScreenScrollTo(scope, density, listState, pageScale, inked, next)
                }
                .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconView(Icon.chevronDown, 15.dp, tint = Palette.onAccent)
            // Shows remaining.size, so three fields in remaining read "Next field (3 remaining)";
            // the count does not depend on next.
            Text("Next field (${remaining.size} remaining)",
                style = Type.sans(15.sp, FontWeight.SemiBold, Palette.onAccent))
        }
    }
}
