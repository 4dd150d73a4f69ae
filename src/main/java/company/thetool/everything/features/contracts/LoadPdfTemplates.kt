package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope

/**
 * Loads all templates ordered by `updated_at`.
 */
suspend fun CoroutineScope.loadTemplates(): List<J> =
    q(
        Db.from("templates")
            .select("*")
            .order("updated_at", false),
    )
