package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val FirstPickerSpacer: @Composable LazyItemScope.() -> Unit =
    @Composable
    {
      // Same 30.dp as SecondPickerSpacer, but a separate instance, so editing one leaves the
      // other unchanged.
      Spacer(Modifier.height(height = 30.dp))
    }
