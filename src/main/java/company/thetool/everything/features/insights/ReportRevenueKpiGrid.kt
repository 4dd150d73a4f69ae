/*
 * Lays out four KPI tiles in an InsightGrid: subscription count, payment success rate, churn and
 * net MRR. All are read from the two J values passed in, and each tile is a composable lambda
 * placed by the grid.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Palette

class ReportRevenueKpiGrid(
    private val subscriptionStats: J,
    private val revenueMetrics: J,
    private val success: Color,
) {
    @Composable
    operator fun invoke() {
      InsightGrid(items = listOf<@Composable() () -> Unit>(
            { InsightKpiTile("Subscriptions",InsightFormat.count(subscriptionStats.get("subscriptions_count").getNum())) },
            { InsightKpiTile("Payment Success",revenueMetrics.get("payment_success_rate").getInt().toString() + "%") },
            {
              var churnCount = InsightFormat.count(revenueMetrics.get("churn_count").getNum())
              // Highlight the tile only when there is churn
              val churnColor = if ((revenueMetrics.get("churn_count").getNum() > 0.0)) Palette.danger else null
              // The subtitle appears only when churning_mrr is positive; null leaves the tile
              // without one.
              var atRisk = if ((revenueMetrics.get("churning_mrr").getNum() > 0.0)) "" + InsightFormat.currency(revenueMetrics.get("churning_mrr").getNum()) + " MRR at risk" else null
              InsightKpiTile("Churning",churnCount,color = churnColor,subtitle = atRisk)
            },
            {
              // Net MRR subtracts churning_mrr from mrr. For example, mrr 5000 with 1200 churning
              // shows 3800 as currency. The result can go negative if churning exceeds mrr.
              var netMrr = InsightFormat.currency((revenueMetrics.get("mrr").getNum() - revenueMetrics.get("churning_mrr").getNum()))
              val netColor = success
              InsightKpiTile("Net MRR",netMrr,color = netColor)
            }))
    }
  }
