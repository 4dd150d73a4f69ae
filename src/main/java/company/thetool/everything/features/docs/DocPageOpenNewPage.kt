package company.thetool.everything.features.docs

import company.thetool.everything.nav.AppNav

internal suspend fun openNewPage(
    store: DocEditorStore,
    nav: AppNav,
) {
    // The new page opens only while this page is still shown: its link may have been tapped meanwhile.
    val shown = nav.currentHref
    val newId = store.addPage()
    // A null id means no page was added, so nothing opens.
    if (newId != null && nav.currentHref == shown) {
        openPage(nav, newId)
    }
}
