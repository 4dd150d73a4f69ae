/*
 * Renders a static Save label as a filled ink capsule with onInk medium-weight text; it takes no
 * parameters and has no click handling of its own.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule

@Composable
internal fun JobsScreenSaveButton() {
    // Background comes before padding, so the capsule fill spans the 14 by 7 dp padding as well;
    // in the other order the fill would hug only the glyphs.
    Text(
        "Save",
        modifier =
            Modifier
                .background(Palette.ink, capsule)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        style = Type.sans(fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Palette.onInk),
    )
}
