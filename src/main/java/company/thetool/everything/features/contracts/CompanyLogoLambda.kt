package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.CompanyLogo

/**
 * Draws an 18 dp logo from the picked company's name and domain. It is used as the leading content
 * of that company's chip.
 */
internal class CompanyLogoLambda(private val record: CPickedRecord) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Skips drawing when the change flags show no change and the composer allows skipping.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -873333971,
                changed,
                -1,
                "company.thetool.everything.features.contracts.CUploadForm.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ContractsNew.kt:296)"
            )
        }
        CompanyLogo(
            record.name,
            record.domain,
            18.dp,
            null,
            null,
            composer,
            384,
            24
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
