package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Avatar

/**
 * Draws an 18 dp avatar from the picked contact's name and image URL. It is used as the leading
 * content of that contact's chip.
 */
internal class ContactAvatarLambda(private val record: CPickedRecord) : Function2<Composer, Int, Unit> {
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
                -1672908500,
                changed,
                -1,
                "company.thetool.everything.features.contracts.CUploadForm.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ContractsNew.kt:289)"
            )
        }
        Avatar(
            record.name,
            record.imageUrl,
            18.dp,
            false,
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
