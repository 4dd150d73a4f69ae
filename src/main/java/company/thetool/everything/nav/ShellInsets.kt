package company.thetool.everything.nav

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Bottom inset of the shell chrome over its content. */
data class ShellInsets(val bottom: Dp = 0.dp)
