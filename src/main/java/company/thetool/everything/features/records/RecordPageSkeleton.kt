package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SkelAvatar
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.SkelLogo

/**
 * The record page while it loads: a header (a logo for a company, an avatar for a person) with two
 * lines, then the row blocks of the page below it.
 */
@Composable
internal fun RecordPageSkeleton(logo: Boolean = false, topPadding: Dp = 0.dp) {
    Column(Modifier.padding(top = topPadding), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            if (logo) SkelLogo(56.dp) else SkelAvatar(56.dp)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SkelLine(w = 180.dp, sp = 20f)
                SkelLine(w = 120.dp, sp = 14f)
            }
        }
        if (logo) {
            RecordPageSkeletonLogo()
        } else {
            RecordPageSkeletonAvatarFirst()
            RecordPageSkeletonAvatarSecond()
        }
    }
}
