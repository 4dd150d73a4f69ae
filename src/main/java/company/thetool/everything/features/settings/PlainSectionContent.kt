package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Empty content block for a PlainSection.
@Composable
internal fun ColumnScope.PlainSectionContent() {
}
