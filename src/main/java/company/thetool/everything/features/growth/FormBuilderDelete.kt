package company.thetool.everything.features.growth

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Haptic

/** Delete the form — on success pop the builder with a success haptic. */
internal suspend fun deleteFormAndGoBack(
    model: FormBuilderModel,
    nav: AppNav,
) {
    // A failed delete leaves the builder open with no haptic.
    if (model.delete()) { Haptic.success(); nav.back() }
}
