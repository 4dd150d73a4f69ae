package company.thetool.everything.features.meetings

import company.thetool.everything.ui.kit.adaptive

/** Colors for the calendar's view toggle. */
object MtgViewToggle {
    /**
     * Each value has six hex digits, so no alpha byte is given.
     */
    val muted = adaptive(0xF5F4ED, 0x2E2C29)
}
