/*
 * Plays a light haptic, passes the record to onPick, and only then calls onDismiss, so the pick is
 * delivered before the picker closes.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.ui.kit.Haptic

internal class PickRecordAndDismiss(private val onPick: (CPickedRecord) -> Unit,
                                   private val record: CPickedRecord,
                                   private val onDismiss: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        Haptic.light()
        onPick(record)
        onDismiss()
    }
}
