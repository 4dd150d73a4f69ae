package company.thetool.everything.features.settings

import company.thetool.everything.api.Api
import company.thetool.everything.data.Db

/** The failure's own message for HTTP and API failures, otherwise [fallback]. */
fun Throwable.userMessage(fallback: String): String = when (this) {
    is SettingsHTTP.Failure -> message ?: fallback
    is Api.Failure -> message ?: fallback
    is Db.Failure -> fallback
    else -> fallback
}
