/*
 * Holds the arguments mtgRecordMenu needs and acts as a (MenuScope) -> Unit, so calling it with a
 * menu scope forwards everything to mtgRecordMenu.
 */
package company.thetool.everything.features.meetings

import androidx.compose.ui.platform.UriHandler
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.MenuScope

class MtgRecordMenuAction(
    val text: String,
    val record: MtgRecord,
    val uriHandler: UriHandler,
    val store: MeetingsStore,
    val nav: AppNav,
) : (MenuScope) -> Unit {
    override fun invoke(menuScope: MenuScope) {
        mtgRecordMenu(text, record, uriHandler, store, nav, menuScope)
    }
}
