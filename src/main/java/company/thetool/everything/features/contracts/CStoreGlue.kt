package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import java.net.URI

// The stores' calls under the names they use.

/** The wrapped JSON element (null when absent). */
internal val J.value: JsonElement? get() = raw

internal fun J.getInt(): Int = int

internal fun J.getText(): String? = text

/** Email and web addresses reduced to the domains the contracts compare. */
object CDomain {
    /** The domain of [email] ("jo@Acme.com" gives "acme.com"). */
    fun company(email: String): String? = email.substringAfterLast('@', "").trim().lowercase().ifEmpty { null }?.let { base(it) }

    /** [value] without scheme, "www.", port and path, lower-cased ("https://www.Acme.com/x" gives "acme.com"). */
    fun base(value: String): String? {
        val v = value.trim().lowercase()
        val host = runCatching { URI(if ("://" in v) v else "http://$v").host }.getOrNull() ?: v.substringBefore('/')
        return host.removePrefix("www.").ifEmpty { null }
    }
}

/** Loads the order's products, prices, linked document and CC list. */
internal suspend fun loadFromStore(store: PurchaseOrderStore, scope: CoroutineScope) = scope.loadProducts(store)

internal suspend fun saveTermsToEntityRemote(entity: String, store: PurchaseOrderStore) = store.saveTermsToEntity(entity)

internal suspend fun deleteLineRemote(lineId: String) = removeLineItem(lineId)

/** Deletes row [id] of [table], then reloads [store]. */
internal suspend fun deleteRow(table: String, id: String, store: TemplatesStore, failure: String) = delete(table, id, failure, store)

internal suspend fun CoroutineScope.loadMetrics(): J? = fetchTemplateMetrics()

/** Which personas each messaging template is linked to. */
internal suspend fun loadPersonas(): J? = runCatching { CAPI.json("GET", "/api/templates/personas") }.getOrNull()

/** The rows [query] answers (the loaders' shared step). */
internal suspend fun q(scope: CoroutineScope, query: company.thetool.everything.data.Db.Query): List<J> = CAPI.rows(query)

@JvmName("qIn")
internal suspend fun CoroutineScope.q(query: company.thetool.everything.data.Db.Query): List<J> = CAPI.rows(query)

/** The templates for the new-contract picker, read by [TemplatesLoader]; an empty list when they can't be read. */
internal suspend fun loadTemplates(state: androidx.compose.runtime.MutableState<List<J>?>) {
    val loaded = androidx.compose.runtime.mutableStateOf<List<J>>(emptyList())
    kotlinx.coroutines.coroutineScope { TemplatesLoader(loaded)(this) }
    state.value = loaded.value
}
