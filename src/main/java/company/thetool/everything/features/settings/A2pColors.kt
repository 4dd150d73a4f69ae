/*
 * Shared colors, each built by adaptive from two hex RGB values; in every pair the first is the
 * darker shade.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.adaptive

internal object A2pColors {
    val gray = adaptive(0x4B5563, 0x9CA3AF)
    val blue = adaptive(0x2563EB, 0x60A5FA)
    val yellow = adaptive(0xCA8A04, 0xFACC15)
    val green = adaptive(0x16A34A, 0x4ADE80)
    val red = adaptive(0xDC2626, 0xF87171)
}
