/*
 * Tap handler for one company row: haptic, then onPick with the row's id text, then dismiss.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.ui.kit.Haptic

internal class ReportCompanyPickerOnPick(private val onPick: (String?) -> Unit, private val c: J, private val onDismiss: () -> Unit) :
    () -> Unit {
    override fun invoke() {
        Haptic.selection()
        onPick(c.get("id").getText())
        onDismiss()
    }
}
