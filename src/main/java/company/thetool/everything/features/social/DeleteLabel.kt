/*
 * Supplies the delete button's row content as a composable lambda, drawn in the danger colour,
 * with wording that warns when deletion reaches X too.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import company.thetool.everything.ui.kit.Palette

class DeleteLabel(private val row: SocialOwnPost) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Only a post on platform "x" whose status is "published" gets the longer label; any other
        // status shows plain "Delete".
        val alsoOnPlatform = row.platform == "x" && row.status == "published"
        Text(
            if (alsoOnPlatform) "Delete from X too" else "Delete",
            color = Palette.danger
        )
    }
}
