package company.thetool.everything.features.sequences

/** Formats a minute count as whole days, whole hours or plain minutes. */
object SeqDurationText {
    fun text(mins: Int): String {
        // For example, 2880 gives "2 days", 120 gives "2 hours", 90 gives "90 min" and 0 gives "0
        // days".
        val rem = mins % 1440
        return if (rem == 0) {
            val d = mins / 1440
            "$d day" + if (d == 1) "" else "s"
        } else if (rem % 60 == 0) {
            val h = mins / 60
            "$h hour" + if (h == 1) "" else "s"
        } else "$mins min"
    }
}
