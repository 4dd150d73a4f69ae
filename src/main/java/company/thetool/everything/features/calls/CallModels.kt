package company.thetool.everything.features.calls

import androidx.compose.ui.graphics.Color

/** Call green. */
val CallGreen = Color(0xFF34C759)

/** Destructive red. */
val CallRed = Color(0xFFFF3B30)
