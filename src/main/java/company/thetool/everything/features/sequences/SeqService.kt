package company.thetool.everything.features.sequences

import company.thetool.everything.api.Api
import company.thetool.everything.data.Db

/**
 * Service-level error boundary: the non-empty message of an [Api.Failure] or
 * [Db.Failure], otherwise [fallback].
 */
fun Throwable.seqMessage(fallback: String): String =
    when (this) {
        is Api.Failure -> message?.takeIf { it.isNotEmpty() } ?: fallback
        is Db.Failure -> message?.takeIf { it.isNotEmpty() } ?: fallback
        else -> fallback
    }
