package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Captured ads-tab action; forwards its state to [invokeReportAdsAction] when run. */
class ReportAdsTabAction(
    private val label: String,
    private val node: InsightNode,
    private val scope: CoroutineScope,
    private val loading: MutableState<String?>,
    private val load: InsightLoad,
    private val period: Pair<String, String>,
    private val result: MutableState<ReportHandle?>,
) : () -> Any? {
    /**
     * Every call passes the same captured arguments in constructor order and returns
     * invokeReportAdsAction's result unchanged.
     */
    override fun invoke(): Any? = invokeReportAdsAction(
        label, node, scope, loading, load, period, result,
    )
}
