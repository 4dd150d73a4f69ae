/*
 * Loads the template list into shared state by selecting id, title and description from the
 * templates table, ordered on updated_at, and turning the response into rows with CAPI.rows.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class TemplatesLoader(private val templates: MutableState<List<J>>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching catches every Throwable, so a CancellationException is rethrown to let the
        // coroutine cancel instead of being treated as a failed query.
        val r = Result.runCatching {
            Db.from("templates")
                .select("id, title, description")
                .order("updated_at", false)
                .let { CAPI.rows(it) }
        }.onFailure { if (it is CancellationException) throw it }
        // A failed query leaves an empty template list
        templates.value = r.getOrDefault(emptyList())
    }
}
