/*
 * Deletes the open page; only when store.deletePage() returns true does it play a warning haptic
 * and navigate back.
 */
package company.thetool.everything.features.docs

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Haptic

internal suspend fun deleteCurrentPage(
    store: DocEditorStore,
    nav: AppNav,
) {
    if (store.deletePage()) {
        Haptic.warning()
        nav.back()
    }
}
