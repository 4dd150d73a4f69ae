package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope

/**
 * Loads email snippets ordered by name.
 */
suspend fun CoroutineScope.loadEmailSnippets(): List<J> =
    q(
        Db.from("email_snippets")
            .select("*")
            .order("name"),
    )
