package company.thetool.everything.features.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette

// Full-width column with a hairline rounded border, padded inside; children are spaced by [spacing].
@Composable
fun BorderBox(spacing: Dp = 6.dp, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = Column(
    modifier
        .fillMaxWidth()
        .border(1.dp, Palette.hairline, ContinuousShape(12.dp))
        .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(spacing),
    horizontalAlignment = Alignment.Start,
) { content() }
