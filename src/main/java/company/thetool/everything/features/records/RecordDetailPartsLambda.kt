/*
 * Holds every argument of a record detail row as a read-only property, then hands them, unchanged
 * and in declaration order, to recordDetailPartsLambda each time it is called as a function of a
 * Composer and an Int.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composer
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset

// Re-invokes the row body with its captured arguments, the composer and the change flags.
class RecordDetailPartsLambda(
    val text: String,
    val icon: Icon,
    val asset: IconAsset,
    val label: String,
    val description: String,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val labelPair: Pair<String, Pair<String, List<LinkTerm>>?>,
    val valuePair: Pair<String, Pair<String, List<LinkTerm>>?>,
    val content: RecordDynamicContent,
    val onNavigate: (String, RecordKind) -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Each call reads the same stored values, so repeated calls pass identical arguments apart
     * from p1 and p2.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // The composer and the Int go after the three change flags, so recordDetailPartsLambda
        // must accept them last.
        recordDetailPartsLambda(
            text,
            icon,
            asset,
            label,
            description,
            enabled,
            onClick,
            labelPair,
            valuePair,
            content,
            onNavigate,
            changed,
            changed1,
            changed2,
            p1,
            p2
        )
    }
}
