/*
 * Keeps every argument of one integration item so that renderIntegrationItem can be called again
 * with identical values. The object is itself the composer-and-bits function, and each invoke
 * forwards the stored fields in their original order.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.IconAsset

class IntegrationItemRestart(
    val asset: IconAsset,
    val name: String,
    val detail: String,
    val color: Color?,
    val value: Long,
    val tag: String,
    val actions: Function2<Composer?, Int, Unit>,
    val trailing: Function2<Composer?, Int, Unit>,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer?, Int, Unit> {

    // Re-runs the item with the captured arguments when its scope recomposes.
    override fun invoke(composer: Composer?, changedBits: Int) {
        // Bit 0 of changed is always set here: changed 6 is passed as 7. The incoming changedBits
        // is ignored, and changed1 passes through unchanged.
        renderIntegrationItem(
            asset,
            name,
            detail,
            color,
            value,
            tag,
            actions,
            trailing,
            composer,
            changed or 1,
            changed1
        )
    }
}
