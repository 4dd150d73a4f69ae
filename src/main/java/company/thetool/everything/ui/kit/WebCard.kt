package company.thetool.everything.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The card surface treatment as a `Modifier` extension, so a caller can put it
 * on its own container composable (`Column`, `LazyColumn` item, …).
 *
 * Fills the width, paints the card background inside a 1dp card border on a
 * squircle of [Metrics.webCardRadius], then pads the content.
 */
fun Modifier.webCard(padding: Dp = 16.dp): Modifier {
    return composed {
        val shape = Squircle(Metrics.webCardRadius)
        // Order matters: fillMaxWidth comes first so the background and border span the full
        // width, the border is drawn over the background, and padding comes last so content sits
        // inside both rather than pushing them inward.
        this
            .fillMaxWidth()
            .background(Palette.card, shape)
            .border(1.dp, Palette.cardBorder, shape)
            .padding(padding)
    }
}

/**
 * Wrapper for lists: fills the width, paints the list-card background on a
 * squircle of [Metrics.listCardRadius], then pads the content. No border.
 */
fun Modifier.listCard(padding: Dp = 16.dp): Modifier {
    return composed {
        // Same order as webCard without the border, so padding stays inside the background.
        this
            .fillMaxWidth()
            .background(Palette.listCard, Squircle(Metrics.listCardRadius))
            .padding(padding)
    }
}

/**
 * Convenience container: a [Column] wearing the `webCard` treatment.
 */
@Composable
fun WebCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is applied before the card treatment, so any padding it carries acts
    // as outer margin around the card.
    Column(
        modifier = modifier.webCard(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** As [WebCard] but wearing the `listCard` treatment. */
@Composable
fun ListCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier.listCard(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * The small single-line label that leads a card's content; the text is
 * upcased here.
 */
@Composable
fun CardLabel(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() is locale-invariant, so labels upcase the same on every device locale.
    // Overflow past one line is clipped.
    Text(
        text = text.uppercase(),
        modifier = modifier,
        maxLines = 1,
        style = Type.cardLabel,
    )
}
