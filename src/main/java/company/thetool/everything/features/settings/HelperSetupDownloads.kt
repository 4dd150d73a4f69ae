/*
 * Shows a capsule download button for each platform manifest that is present, Mac before Windows.
 * A tap selects that platform, flags the helper as downloaded, and shares its download link.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

/** Capsule download buttons, one per platform that is available. */
@Composable internal fun HelperSetupDownloads(m: SJ?, w: SJ?, platform: MutableState<String?>, downloaded: MutableState<Boolean>) {
    // The selected platform's button is drawn inverted.
    @Composable fun Download(label: String, key: String, path: String) {
        // Selection is a string match on the platform key, so a null or unknown platform leaves
        // both buttons unselected.
        val selected = platform.value == key
        Row(
            Modifier.height(38.dp)
                .background(if (selected) Palette.ink else Palette.oat, capsule)
                .tap {
                    // Each tap sets both values again, and downloaded is never reset to false
                    // here.
                    platform.value = key
                    downloaded.value = true
                    // The shared link joins a fixed base with this platform's path, and the button
                    // label is passed along with it.
                    shareLink("https://app.example" + path, label)
                }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and text tints switch with the background so they stay readable on either
            // fill.
            IconView(Icon.download, 15.dp, tint = if (selected) Palette.onInk else Palette.ink)
            Text(label, style = Type.sans(14.sp, FontWeight.SemiBold, if (selected) Palette.onInk else Palette.ink))
        }
    }
    // m and w are only checked for null; their contents are not read.
    if (m != null) Download("Download for Mac", "macos", "/api/helper/download")
    if (w != null) Download("Download for Windows", "windows", "/api/helper/windows/download")
}
