package company.thetool.everything.features.docs

/**
 * An icon reference resolved to its kind: a Lucide icon by name, an image at
 * [Image.src], an emoji, or an app's logo by app name.
 */
sealed interface DocIcon {
    data class Lucide(val name: String) : DocIcon

    /** Resolved image path or URL, e.g. `/api/docs/media/doc-icons/x.png`. */
    data class Image(val src: String) : DocIcon

    data class Emoji(val value: String) : DocIcon

    /** An app's logo; [name] is the app name. */
    data class App(val name: String) : DocIcon

    companion object {
        const val APP_PREFIX = "app:"

        /** Null for null or empty input. */
        fun of(raw: String?): DocIcon? {
            if (raw.isNullOrEmpty()) return null
            val lowered = raw.lowercase()
            return when {
                raw.startsWith(APP_PREFIX) -> App(raw.removePrefix(APP_PREFIX))
                raw.startsWith("lucide:") -> Lucide(raw.removePrefix("lucide:"))
                lowered.startsWith("https://") || lowered.startsWith("http://") ->
                    Image(resolveImage(raw))
                raw.startsWith("/api/docs/media/") -> Image(raw)
                // Whatever is not an emoji is taken as a bare Lucide name.
                isEmoji(raw) -> Emoji(raw)
                else -> Lucide(raw)
            }
        }

        fun isEmoji(raw: String): Boolean {
            if (raw.isEmpty() || raw.startsWith("lucide:") || raw.startsWith(APP_PREFIX) ||
                raw.startsWith("/") || raw.lowercase().startsWith("http")
            ) return false
            // A single code point in range is enough, so "ok ✅" counts as emoji, as do © and ®.
            return raw.codePoints().anyMatch { cp ->
                cp >= 0x1F000 ||
                    cp in 0x2600..0x27BF ||
                    cp in 0x2300..0x23FF ||
                    cp in 0x2B00..0x2BFF ||
                    cp == 0xA9 || cp == 0xAE ||
                    cp in 0x3030..0x303D
            }
        }

        /** Maps a `/doc-icons/…` URL to its `/api/docs/media/…` path; other input is returned as is. */
        fun resolveImage(raw: String): String {
            if (raw.startsWith("/")) return raw
            val marker = "/doc-icons/"
            val at = raw.indexOf(marker)
            if (at < 0) return raw
            // Slicing from `at + 1` drops the leading slash and keeps `doc-icons/…`. The query and
            // fragment are cut off, so `…/doc-icons/a.png?v=2` becomes
            // `/api/docs/media/doc-icons/a.png`.
            val path = raw.substring(at + 1)
            return "/api/docs/media/" + path.split('?', '#').first()
        }
    }
}
