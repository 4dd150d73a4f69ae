package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.IconAsset

/// A mail provider the Settings screen knows how to connect, with the copy
/// the screen shows for it.
enum class MailProvider(val raw: String, val title: String) {
    Gmail("gmail", "Gmail"),
    Outlook("outlook", "Outlook / Microsoft 365"),
    ;

    /**
     * Every case other than Gmail gets Outlook's icon and copy, so a new provider needs its own
     * branch in these getters.
     */
    val icon: IconAsset
        get() = if (this == Gmail) SG.brandGmail else SG.brandOutlook

    val disconnectedCopy: String
        get() = if (this == Gmail)
            "Connect your Gmail to send, receive, and track emails linked to your Everything contacts."
        else
            "Connect Outlook or Microsoft 365 to sync mail alongside Gmail."

    val connectLabel: String
        get() = if (this == Gmail) "Connect Gmail" else "Connect Outlook"
}
