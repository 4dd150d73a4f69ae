/*
 * Deletes the sequence through the model and goes back only when the delete reports success.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.nav.AppNav

internal suspend fun SequenceDeleteAction(
    model: SeqDetailModel,
    nav: AppNav,
) {
    val ok = model.delete()
    if (ok) nav.back()
}
