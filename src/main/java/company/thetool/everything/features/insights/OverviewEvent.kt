package company.thetool.everything.features.insights

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Calendar-event helpers for the Overview (calendar strip). */
object OverviewEvent {
  data class Slot(val id: String, val title: String, val time: String, val top: Float, val height: Float,
                  var col: Int = 0, var cols: Int = 1)

  /** Event start as an Instant; a timed dateTime is preferred, else the all-day local date. */
  fun start(e: J): Instant? =
    e["start"]["dateTime"].text?.let { InsightDate.parse(it) }
      ?: e["start"]["date"].text?.let { InsightDate.localDay(it) }

  fun end(e: J): Instant? =
    e["end"]["dateTime"].text?.let { InsightDate.parse(it) }
      ?: e["end"]["date"].text?.let { InsightDate.localDay(it) }

  /** An event is all-day when its start carries no dateTime. */
  fun allDay(e: J): Boolean = e["start"]["dateTime"].isNull

  /** An event falls on today when its start (normalized to a local date) equals now's local date. */
  fun isToday(e: J, zone: ZoneId = ZoneId.systemDefault()): Boolean =
    start(e)?.atZone(zone)?.toLocalDate() == LocalDate.now(zone)

  /** Places timed events on the grid (top/height in slot units per hour, at least 24 high), sorted by top,
   *  then packs them into columns. */
  fun layout(events: List<J>, startHour: Int, slot: Float, zone: ZoneId = ZoneId.systemDefault()): List<Slot> {
    val slots = events.mapNotNull { e ->
      val s = start(e) ?: return@mapNotNull null
      val en = end(e) ?: return@mapNotNull null
      val local = s.atZone(zone)
      // Minutes past midnight in the given zone, offset by startHour. For example, 9:30 with
      // startHour 8 and slot 60 gives 1.5 × 60 = 90. Events before startHour get a negative top.
      val top = ((local.hour * 60 + local.minute) / 60.0 - startHour).toFloat() * slot
      // The 24 floor keeps short events visible. Column packing uses this clamped height, so a
      // brief event can count as overlapping the next one.
      val height = maxOf(((en.epochSecond - s.epochSecond) / 3600.0).toFloat() * slot, 24f)
      Slot(e["id"].str, e["summary"].text ?: "(No title)",
        InsightFormat.format(s, "h:mm a"), top, height)
    }.sortedBy { it.top }
    return columns(slots)
  }

  /** Interval-graph column packing over slots sorted by top: reuse the first column whose last event
   *  ended before this one starts, start a new cluster when it doesn't overlap the running cluster,
   *  then assign each its cluster's column count (>= 1). */
  fun columns(items: List<Slot>): List<Slot> {
    var clusterStart = 0
    var cols = mutableListOf<Float>()          // last end (top + height) per column
    var clusterMax = -1f
    fun closeCluster(end: Int) {
      val n = maxOf(1, cols.size)
      for (i in clusterStart until end) items[i].cols = n
    }
    for (i in 0 until items.size) {
      val s = items[i]
      // An event starting exactly at clusterMax opens a new cluster, because touching is not
      // overlap.
      if (s.top >= clusterMax) {                // no overlap with the running cluster
        closeCluster(i)
        clusterStart = i
        cols = mutableListOf()
      }
      // Using <= lets an event reuse a column whose last event ends exactly at its start.
      val c = cols.indexOfFirst { it <= s.top }
      if (c >= 0) { s.col = c; cols[c] = s.top + s.height } else { s.col = cols.size; cols.add(s.top + s.height) }
      clusterMax = maxOf(clusterMax, s.top + s.height)
    }
    closeCluster(items.size)
    // Slots are mutated in place and the same list is returned.
    return items
  }
}
