package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val SecondPickerSpacer: @Composable LazyItemScope.() -> Unit =
    @Composable
    {
      // Duplicates the 30.dp gap of FirstPickerSpacer; the two must be changed separately to
      // stay equal.
      Spacer(Modifier.height(height = 30.dp))
    }
