package company.thetool.everything.nav

import company.thetool.everything.ui.kit.adaptive

/** Shell chrome colours, each as a light/dark pair. */
object ShellTheme {
    /** Fill alpha for tiles. */
    val tileFillAlpha = 0.055f
    val tileActive = adaptive(light = 0xFFFFFF, dark = 0x45423E)
    val rule = adaptive(light = 0xE3E0D9, dark = 0x34312E)
    val tileInk = adaptive(light = 0x6B6560, dark = 0xC4BDB2)
    /**
     * Same light value as tileInk, but a dark value for dark mode, unlike tileInk.
     */
    val calendarInk = adaptive(light = 0x6B6560, dark = 0x2A2724)
}
