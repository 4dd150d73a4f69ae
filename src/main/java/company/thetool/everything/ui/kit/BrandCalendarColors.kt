package company.thetool.everything.ui.kit

/**
 * Fixed calendar colours, each an adaptive light/dark pair.
 */
object BrandCalendarColors {
    /**
     * Values are 24-bit RGB, light first, then dark.
     */
    val blue = adaptive(0xA6BFD0, 0x7AC8F0)                 // #A6BFD0 / #7AC8F0
    val todayFill = adaptive(0xE6E6E6, 0x3D3D3D)
}
