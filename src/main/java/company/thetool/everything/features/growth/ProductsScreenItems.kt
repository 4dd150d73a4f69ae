/*
 * Defines stateless composable list items, each typed as a LazyItemScope extension so it can be
 * handed directly to a lazy list as one item. The three items are a loading skeleton, an
 * empty-state note and a centered hint. None of them reads state or takes arguments, so each
 * instance can be reused as it is on every recomposition.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.SkelTrail
import company.thetool.everything.ui.kit.Type

// Static composable list items used by ProductsScreen.

internal val productsLoadingRows: @Composable LazyItemScope.() -> Unit = {
    SkelRows(6, lead = SkelLead.Avatar(40.dp), trailingWidths = 3, trail = SkelTrail.Button)
}

/**
 * The label is passed by name to EmptyNote and is the only input, so the note shows this fixed
 * text.
 */
internal val productsEmptyNote: @Composable LazyItemScope.() -> Unit = {
    EmptyNote(label = "No products yet")
}

/**
 * The full-width Column stacks the icon above the text, centers both and keeps them 8dp apart,
 * inside 30dp side and 40dp top and bottom padding.
 */
internal val productsEmptyHint: @Composable LazyItemScope.() -> Unit = {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 30.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon's ink alpha of 0.4 is lower than the text's 0.55, so the icon renders fainter
        // than the message.
        IconView(Icon.lightbulb, size = 24.dp, tint = Palette.ink.copy(alpha = 0.4f))
        // The Column only centers the text block as a whole, so TextAlign.Center is what centers
        // each wrapped line within it.
        Text(
            "Add a feature to describe what it does and who it's helped.",
            style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)),
            textAlign = TextAlign.Center,
        )
    }
}
