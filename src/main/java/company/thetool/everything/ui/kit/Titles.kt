package company.thetool.everything.ui.kit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A page's large title at the top of its content. Inside a [Page] it reports when it has
 * scrolled under the bar, so the bar can take the title over. A [switcher] (or [right]) sits
 * beside it as the page's context switcher.
 */
@Composable
fun PageTitle(
    title: String,
    switcher: PageBarSwitcher? = null,
    modifier: Modifier = Modifier,
    right: PageBarSwitcher? = null,
) {
    val bar = LocalPageBarState.current
    Row(
        modifier
            .fillMaxWidth()
            .then(bar?.headerModifier() ?: Modifier)
            .padding(horizontal = Metrics.gutter)
            .padding(top = 6.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            title,
            style = Type.pageTitle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        (switcher ?: right)?.let { PageBarSwitcherMenu(it) }
    }
}

/** The page's title as the bar shows it once the page's own title has scrolled away. */
@Composable
fun PageHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink),
    )
}

/** The title leading a sheet that has no header bar. */
@Composable
fun SheetTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.fillMaxWidth().padding(top = 18.dp),
        style = Type.sheetTitle,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
