package company.thetool.everything.features.calls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.str
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonObject

/** The staying-off card's links, in the order they appear in the row. */
internal class StayingOffLinks(
    private val links: JsonObject?,
    private val activity: MainActivity?,
) {
    @Composable
    operator fun invoke(flowRow: FlowRowScope) {
        // Each entry pairs the key looked up in links with its shown title; links may be null here.
        CallsOverviewTab.STAYING_OFF_LINKS.forEach { (key, title) -> Link(links, activity, title, key) }
    }
}

/** One underlined link; skipped when [links] has no URL under [key]. */
@Composable
private fun Link(links: JsonObject?, activity: MainActivity?, title: String, key: String) {
    val url = links.str(key) ?: return
    Text(
        "$title →",
        style = Type.sans(12.sp, color = Palette.blue).copy(textDecoration = TextDecoration.Underline),
        modifier = Modifier.clickable { activity?.openExternal(url) },
    )
}
