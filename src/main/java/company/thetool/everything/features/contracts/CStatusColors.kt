/*
 * Resolves a status kind and value to a Compose color. load fetches backend overrides once into
 * observable state keyed as "kind:value". color looks in those overrides, then the built-in
 * defaults, then falls back to "muted". resolve turns the named color or hex string into a
 * light/dark adaptive Color.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.adaptive

/**
 * Colors for a contract/document status: the backend's overrides (`GET /api/status-colors`)
 * win over the built-in defaults. `success` and `muted` are named colors; hex pastels get a
 * darker counterpart in dark mode.
 */
object CStatusColors {
    /**
     * Held in Compose state, so composables calling color recompose when load replaces the map.
     */
    private var overrides by mutableStateOf<Map<String, String>>(emptyMap())
    /**
     * Set before the request, so a failed fetch is never retried and a second call made while the
     * first is in flight returns at once.
     */
    private var loaded = false

    /**
     * Keys are uppercase "#RRGGBB"; resolve uppercases its input before lookup, so lowercase hex
     * still matches.
     */
    private val pastelDark = mapOf(
        "#F0EEE6" to 0x3F3D33L,
        "#FBE4D8" to 0x5C3F32L,
        "#F5EBC8" to 0x5A4F2AL,
        "#DCEAD8" to 0x2F4730L,
        "#D5E5E5" to 0x2A4647L,
        "#DCE8F0" to 0x2C4255L,
        "#E5E0EE" to 0x3E3854L,
        "#F5D5CE" to 0x5C3530L,
        "#E5DCC8" to 0x4A402FL,
        "#EAD8E5" to 0x4A2D43L,
    )

    private val defaults: Map<String, Map<String, String>> = mapOf(
        "document" to mapOf("draft" to "muted", "sent" to "#DCE8F0", "completed" to "#DCEAD8", "cancelled" to "#F5D5CE"),
        "document_recipient" to mapOf("pending" to "muted", "sent" to "#DCE8F0", "opened" to "#F5EBC8", "signed" to "success"),
    )

    suspend fun load() {
        if (loaded) return
        loaded = true
        // A failed request keeps the defaults; rows missing kind, value or color are dropped, and
        // with duplicate keys toMap keeps the last row.
        val arr = runCatching { CAPI.json("GET", "/api/status-colors") }.getOrNull() ?: return
        overrides = arr.array.mapNotNull { row ->
            val kind = row.get("kind").text ?: return@mapNotNull null
            val v = row.get("value").text ?: return@mapNotNull null
            val c = row.get("color").text ?: return@mapNotNull null
            "$kind:$v" to c
        }.toMap()
    }

    @Composable
    fun color(kind: String, value: String): Color {
        // For example, "document" with "sent" and no override gives "#DCE8F0"; an unknown kind or
        // value ends as "muted".
        val raw = overrides["$kind:$value"] ?: defaults[kind]?.get(value) ?: "muted"
        return resolve(raw)
    }

    @Composable
    fun resolve(raw: String): Color {
        val hex = raw.uppercase()
        // Named colors match case-sensitively, so "Success" fails the "#" check and renders muted.
        if (raw == "success") return Color(0xFF11A389)
        if (raw == "muted") return Palette.ink.copy(alpha = .35f)
        if (!hex.startsWith("#") || hex.length < 7) return Palette.ink.copy(alpha = .35f)
        // Only the first six hex digits are read, so "#11A38980" drops its trailing pair;
        // unparsable digits render muted.
        val value = hex.substring(1, 7).toLongOrNull(16) ?: return Palette.ink.copy(alpha = .35f)
        // Hex colors without a pastelDark entry pass the same value for both variants.
        val dark = pastelDark[hex.take(7)] ?: value
        return adaptive(value, dark).current()
    }
}
