package company.thetool.everything.features.meetings

import androidx.compose.ui.graphics.Color

/**
 * Event-row color pipeline: per-event override + explicit app color + auto
 * (no other attendees stone / external-attendee green / internal-only blue),
 * with stone as fallback. 8 palettes, each with light and dark sets.
 */
object MtgColors {

  private data class P(
    val light: Triple<Int, Int, Int>,
    val lightInk: Int,       // 0xRRGGBB
    val lightMuted: Int,
    val dark: Triple<Int, Int, Int>,
    val darkInk: Int,
    val darkMuted: Int,
  )

  /**
   * Every value in appToPalette must be a key here, and stone must exist for fallbacks.
   */
  private val table: Map<String, P> = mapOf(
    "stone" to P(
      Triple(120, 113, 108), 0x57534E, 0x78716C,
      Triple(168, 162, 158), 0xD6D3D1, 0xA8A29E,
    ),
    "blue" to P(
      Triple(59, 130, 206), 0x285F8F, 0x4A7FAC,
      Triple(125, 183, 235), 0xA9CFF0, 0x7BA7CD,
    ),
    "green" to P(
      Triple(52, 152, 110), 0x2C6448, 0x4A8467,
      Triple(122, 199, 161), 0xA3DBBE, 0x77B394,
    ),
    "lavender" to P(
      Triple(124, 106, 204), 0x4F4291, 0x6F61AB,
      Triple(179, 164, 240), 0xC6B9F2, 0x9B8ECB,
    ),
    "peach" to P(
      Triple(224, 132, 72), 0x8E4F26, 0xAD6C40,
      Triple(240, 178, 131), 0xF1C3A2, 0xC1937A,
    ),
    "mint" to P(
      Triple(38, 160, 152), 0x256662, 0x438681,
      Triple(118, 206, 199), 0xA2DCD6, 0x74B0AA,
    ),
    "rose" to P(
      Triple(219, 96, 128), 0x8E3A51, 0xAD566D,
      Triple(240, 157, 180), 0xF2BAC8, 0xC48D9C,
    ),
    "amber" to P(
      Triple(206, 158, 54), 0x7E5C1C, 0x9C7A36,
      Triple(232, 197, 120), 0xEBD199, 0xB8A173,
    ),
  )

  /** App color key → palette key. */
  private val appToPalette: Map<String, String> = mapOf(
    "grey" to "stone",
    "green" to "green",
    "blue" to "blue",
    "lavender" to "lavender",
    "peach" to "peach",
    "mint" to "mint",
    "rose" to "rose",
    "amber" to "amber",
  )

  /** App color keys with their display labels, in order. */
  val appColors: List<Pair<String, String>> = listOf(
    "grey" to "Grey",
    "green" to "Green",
    "blue" to "Blue",
    "lavender" to "Lavender",
    "peach" to "Peach",
    "mint" to "Mint",
    "rose" to "Rose",
    "amber" to "Amber",
  )

  /** Palette colors are 6-digit RGB, fully opaque. */
  private fun rgb(v: Int): Color = Color(0xFF000000.toInt() or v)

  fun palette(name: String, dark: Boolean): MtgEventColors {
    // Unknown names fall back to stone. getValue cannot throw because stone is in the table.
    val p = table[name] ?: table.getValue("stone")
    val rgb = if (dark) p.dark else p.light
    return MtgEventColors(
      Color(rgb.first, rgb.second, rgb.third).copy(alpha = if (dark) 0.16f else 0.15f),
      rgb(if (dark) p.darkInk else p.lightInk),
      rgb(if (dark) p.darkMuted else p.lightMuted),
    )
  }

  /** Colors for a draft event: theme blue. */
  fun draft(dark: Boolean): MtgEventColors {
    // Same colors as the blue palette, but with a higher dark and a lower light background alpha.
    val c = if (dark) Color(125, 183, 235) else Color(59, 130, 206)
    return MtgEventColors(
      c.copy(alpha = if (dark) 0.18f else 0.14f),
      rgb(if (dark) 0xA9CFF0 else 0x285F8F),
      rgb(if (dark) 0x7BA7CD else 0x4A7FAC),
    )
  }

  /**
   * Per-event hex color → bg = color at 20% alpha (dark) / 15% (light);
   * text & meta = color mixed toward white (dark) / black (light), by
   * 60% / 38% (dark) or 55% / 32% (light).
   */
  fun custom(hex: String, dark: Boolean): MtgEventColors {
    // Skips the first character, taken to be '#'. "#336699" gives r=51, g=102, b=153. Unparseable
    // input becomes 0, which is black.
    val n = hex.drop(1).toIntOrNull(16) ?: 0
    val r = (n shr 16) and 0xFF
    val g = (n shr 8) and 0xFF
    val b = n and 0xFF

    /** JS-style `Math.round(f + (t - f) * k)`. */
    fun toward(f: Int, t: Int, k: Double): Int =
      Math.round(f + (t - f) * k).toInt()

    // Each channel moves between its own value and 0 or 255, so it stays within 0..255 and never
    // spills into a neighbouring channel.
    fun pack(k: Double, target: Int): Int =
      (toward(r, target, k) shl 16) or (toward(g, target, k) shl 8) or toward(b, target, k)

    val bg = Color(r, g, b).copy(alpha = if (dark) 0.20f else 0.15f)
    // Example, dark: r=51 moves 0.60 of the way to 255, so 51 + 204 × 0.6 = 173.4, which rounds to
    // 173.
    val text = rgb(pack(if (dark) 0.60 else 0.55, if (dark) 255 else 0))
    val meta = rgb(pack(if (dark) 0.38 else 0.32, if (dark) 255 else 0))
    return MtgEventColors(bg, text, meta)
  }

  /**
   * Resolution order: custom hex → explicit app color (palette via map)
   * → auto (no other attendees stone, any external attendee green, else blue).
   */
  fun of(
    ev: MtgEvent,
    internalEmails: Set<String>,
    internalDomains: Set<String>,
    dark: Boolean,
  ): MtgEventColors {
    ev.customHex?.let { return custom(it, dark) }
    // "auto", a null key, or a key absent from appToPalette falls through to auto coloring.
    ev.appColor?.takeIf { it != "auto" }?.let { app ->
      appToPalette[app]?.let { return palette(it, dark) }
    }
    // Auto-by-nature.
    val me = (ev.organizer?.email ?: ev.ownerEmail)?.lowercase()
    // Empty keys, self and the organizer or owner address are not counted as other attendees.
    val others = ev.attendees
      .orEmpty()
      .filter { it.key.isNotEmpty() && it.isSelf != true && it.key != me }
    if (others.isEmpty()) return palette("stone", dark)
    // An attendee is internal if listed in internalEmails or if its domain after the last '@' is
    // in internalDomains. A key with no '@' counts as external.
    val external = others.any { e ->
      if (e.key in internalEmails) return@any false
      val dom = e.key.substringAfterLast('@', "")
      !(dom.isNotEmpty() && dom in internalDomains)
    }
    return palette(if (external) "green" else "blue", dark)
  }

  /** Palette key for an app color key, stone if unknown. */
  fun paletteFor(app: String): String = appToPalette[app] ?: "stone"
}
