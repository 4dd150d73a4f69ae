package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

/** A status tag ({value,label,color}); the label falls back to the value and the color to gray. */
data class SupportStatus(val value: String, val label: String, val color: String) {
    companion object {
        /**
         * Label and color fall back independently; a tag with only a value gets its value as label
         * and gray.
         */
        fun from(j: SJ) = SupportStatus(
            value = j["value"].str,
            label = j["label"].text ?: j["value"].str,
            color = j["color"].text ?: "gray",
        )
    }
}
