/*
 * Draws the fixed Home row of the docs list, which gives a light haptic on tap and then navigates
 * to "/docs".
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

internal class HomeItem(private val nav: AppNav) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The lambda is remembered per nav, so it keeps the same identity across recompositions
        // unless the navigator instance changes.
        val onClick = remember(nav) { { Haptic.light(); nav.open("/docs") } }
        // The row is at least 44dp tall, its horizontal padding is DocLayout.gutter minus 4dp, and
        // its children are 10dp apart.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).tap(pressScale = 1f, onClick = onClick)
                .padding(horizontal = DocLayout.gutter - 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // This blank slot pushes the icon in by 20dp plus the 10dp spacing, so the icon starts
            // 30dp after the padding.
            Spacer(Modifier.width(20.dp))
            IconView(Icon.navDocs, size = 20.dp)
            Text("Home", style = Type.sans(17.sp, FontWeight.Medium, Palette.ink))
        }
    }
}
