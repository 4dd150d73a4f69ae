/*
 * Renders a company URL as a one-line tappable text in the adaptive support blue. Tapping it opens
 * the URL with an ACTION_VIEW intent.
 */
package company.thetool.everything.features.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
internal fun ColumnScope.CompanyInfoLink(url: String, context: Context) {
    // Shown without the scheme and a leading "www."
    val label = url.replace(Regex("^https?://(www\\.)?"), "")
    Text(
        text = label,
        style = Type.sans(size = 14.sp, color = Adaptive.current(SupportColors.blue)),
        modifier = Modifier.tap {
            // runCatching swallows any failure from parsing or startActivity, such as no app
            // handling the intent, so a tap cannot crash the screen.
            runCatching {
                val absolute = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(absolute)))
            }
        },
        maxLines = 1,
    )
}
