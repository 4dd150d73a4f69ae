/*
 * Builds a bar chart card with one bar per product. Each bar takes the product's name and mrr
 * fields and the success color. Values are shown as currency, and labels get a fixed 180dp width.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ReportRevenueChartCard(
    private val products: List<J>,
    private val success: Color,
) {
    @Composable
    operator fun invoke() {
      InsightChartCard("MRR by Product") {
            // One bar per product, keyed by its position in the list
            var bars = (products.mapIndexed({ i, p ->
            InsightBarDatum(i.toString(),p.get("name").getStr(),p.get("mrr").getNum(),success)
          }))
            var labelWidth = 180.dp
            // Remembering the function reference keeps the same format value across
            // recompositions.
            var format = remember { InsightFormat::currency }
            InsightBarChart(bars,labelWidth,valueFormat = format)
          }
    }
  }
