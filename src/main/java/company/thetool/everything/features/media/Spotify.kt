package company.thetool.everything.features.media

/** Formats a millisecond duration as m:ss. */
fun spotifyTime(ms: Double): String {
    // NaN, infinite or non-positive input gives 0:00.
    if (ms.isNaN() || ms.isInfinite() || ms <= 0) return "0:00"
    // Truncates, so 59999 ms gives 0:59.
    val s = (ms / 1000).toInt()
    return "${s / 60}:${"%02d".format(s % 60)}"
}
