package company.thetool.everything.features.agent

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Lays out table cells in a grid of [columns] columns. Each column takes the width of its widest
 * cell, the widths are stretched to fill [boxWidth] when narrower, and each row takes the height
 * of its tallest cell.
 */
internal class AgentTableMeasurePolicy(
  private val header: List<String>,
  private val columns: Int,
  private val boxWidth: Int,
  private val numeric: List<Boolean>,
) : MeasurePolicy {
  override fun MeasureScope.measure(
    measurables: List<Measurable>,
    constraints: Constraints,
  ): MeasureResult {
    // Numeric columns keep their natural width; other columns are capped at 260dp.
    val capacity =
      header.indices.map { column ->
        if (numeric.getOrElse(column) { false }) Int.MAX_VALUE else 260.dp.roundToPx()
      }
    // Cell i sits in column i % columns and row i / columns.
    val widths = IntArray(columns)
    measurables.forEachIndexed { index, measurable ->
      val column = index % columns
      widths[column] =
        maxOf(
          widths[column],
          measurable.maxIntrinsicWidth(Int.MAX_VALUE).coerceAtMost(capacity[column]),
        )
    }
    val natural = widths.sum()
    // Only a positive natural width narrower than the box is stretched. For example, 100 and 50 in
    // 400 become 266 and 133, and the last column takes the remainder, giving 134.
    if (natural in 1..<boxWidth) {
      val scale = boxWidth.toFloat() / natural
      for (index in widths.indices) widths[index] = (widths[index] * scale).toInt()
      widths[columns - 1] += boxWidth - widths.sum()
    }
    // Rounds up so a short last row still gets a height.
    val rows = (measurables.size + columns - 1) / columns
    val rowHeights = IntArray(rows)
    measurables.forEachIndexed { index, measurable ->
      val row = index / columns
      // Measured at the final widths, since a cell's height can depend on its width.
      rowHeights[row] =
        maxOf(rowHeights[row], measurable.minIntrinsicHeight(widths[index % columns]))
    }
    val placeables =
      measurables.mapIndexed { index, measurable ->
        measurable.measure(Constraints.fixed(widths[index % columns], rowHeights[index / columns]))
      }
    return layout(widths.sum(), rowHeights.sum()) {
      var y = 0
      for (row in 0..<rows) {
        var x = 0
        for (column in 0..<columns) {
          // The last row may hold fewer cells than columns.
          val placeable = placeables.getOrNull(row * columns + column) ?: break
          placeable.place(x, y)
          x += widths[column]
        }
        y += rowHeights[row]
      }
    }
  }
}
