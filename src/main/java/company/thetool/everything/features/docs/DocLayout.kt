package company.thetool.everything.features.docs

import androidx.compose.ui.unit.dp

/** Shared layout constants. */
object DocLayout {
    /** Gutter width. */
    val gutter = 28.dp
}
