package company.thetool.everything.features.docs

import company.thetool.everything.nav.AppNav

internal suspend fun openNewPage(
    store: DocEditorStore,
    nav: AppNav,
) {
    val newId = store.addPage()
    // A null id means no page was added, so nothing opens.
    if (newId != null) {
        openPage(nav, newId)
    }
}
