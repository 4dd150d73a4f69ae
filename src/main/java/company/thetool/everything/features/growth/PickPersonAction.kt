/*
 * Click handler for a person row: plays a selection haptic, reports the picked person, then
 * dismisses.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.ui.kit.Haptic

internal class PickPersonAction(
    private val onPick: (PickedPerson) -> Unit,
    private val person: PickedPerson,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        Haptic.selection()
        onPick(person)
        onDismiss()
    }
}
