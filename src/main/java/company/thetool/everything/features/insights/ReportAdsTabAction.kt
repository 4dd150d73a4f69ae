package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Captured ads-tab action; forwards its state to [reportAdsTabSetStatus] when run. */
class ReportAdsTabAction(
    private val label: String,
    private val node: J,
    private val scope: CoroutineScope,
    private val loading: MutableState<String?>,
    private val load: InsightLoad,
    private val period: Pair<String, String>,
    private val result: MutableState<J?>,
) : () -> Any? {
    /**
     * Every call passes the same captured arguments in constructor order and returns
     * reportAdsTabSetStatus's result unchanged.
     */
    override fun invoke(): Any? = reportAdsTabSetStatus(
        scope, loading, load, period, result, node, label,
    )
}
