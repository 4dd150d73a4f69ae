/*
 * Lists the seven domain kinds, each with its raw string and an icon asset.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset

internal enum class DomainKind(val raw: String) {
    Universal("universal"), Video("video"), Signing("signing"), Tracking("tracking"),
    Forms("forms"), Booking("booking"), Docs("docs");

    /**
     * Because this when is exhaustive, adding a kind will not compile until it is given a glyph;
     * Tracking takes SG.sendMail rather than an Icon entry.
     */
    val glyph: IconAsset get() = when (this) {
        Universal -> Icon.navWebsiteVisitors.asset; Video -> Icon.navVideos.asset
        Signing -> Icon.navContracts.asset; Forms -> Icon.navForms.asset
        Docs -> Icon.navDocs.asset; Booking -> Icon.navCalendar.asset
        Tracking -> SG.sendMail
    }
}
