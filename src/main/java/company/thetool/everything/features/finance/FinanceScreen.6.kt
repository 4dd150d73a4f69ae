package company.thetool.everything.features.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.Type

// Placeholder row of total cards: one weighted card per label, each with a skeleton value line.
@Composable
private fun FinanceTotalsSkeleton(labels: List<String>) {
    Row(
        modifier = Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each card has weight 1f, so the cards share the row width equally after the 10.dp gaps.
        // An empty list draws an empty row.
        labels.forEach { l ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(Palette.card, ContinuousShape(16.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    l,
                    style = Type.sans(
                        size = 12.sp, color = Palette.ink.copy(alpha = 0.55f)
                    ),
                )
                SkelLine(width = 80.dp, height = 18f)
            }
        }
    }
}

/**
 * A row's logo: the discovered image on a white tile when there is no logo
 * URI but a discovered URL; otherwise the company logo.
 */
@Composable
fun VendorLogo(vendor: String, logoUri: String?, discoveredLogoUrl: String?, size: Dp) {
    // An empty logoUri counts as missing, and the discovered URL is used only then. When both are
    // set, logoUri wins and goes to CompanyLogo.
    if (logoUri.isNullOrEmpty() && !discoveredLogoUrl.isNullOrEmpty()) {
        // Clip comes before background so the white fill takes the rounded shape; the corner
        // radius scales with size, so 40.dp gives 10.4.dp.
        Box(
            Modifier.size(size).clip(ContinuousShape(size * 0.26f)).background(Color.White),
            contentAlignment = Alignment.TopStart,
        ) {
            // Fit scales the logo to show it whole, without cropping.
            RemoteImage(
                url = discoveredLogoUrl,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    } else {
        CompanyLogo(vendor, logoUri, size)
    }
}
