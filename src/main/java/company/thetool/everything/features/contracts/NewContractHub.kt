package company.thetool.everything.features.contracts

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.Page
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * /contracts/new: create an order form or invoice, upload a contract, use a template, or file a
 * signed document. A chosen route replaces this screen; none goes back.
 */
@Composable
fun NewContractHub() {
    val nav = localNav.current
    val scope = rememberCoroutineScope()
    val creating = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf("menu") }
    val templates = remember { mutableStateOf<List<J>?>(null) }
    val search = remember { mutableStateOf("") }
    val onDone: (String?) -> Unit = { route -> if (route == null) nav.back() else nav.replaceTop(route) }
    val content = remember { NewContractSheetContent(onDone, scope, creating, page, templates, search) }
    Page(title = "New contract") { padding ->
        Box(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding())) {
            AnimatedContent(targetState = page.value, label = "new-contract") { p -> content(this, p) }
        }
    }
}

/**
 * Creates a draft order form ([kind] null) or invoice ("invoice") and hands its route to [onDone];
 * [creating] names the kind while the request runs.
 */
internal fun createPO(scope: CoroutineScope, creating: MutableState<String?>, onDone: (String?) -> Unit, kind: String?) {
    if (creating.value != null) return
    creating.value = kind ?: "order_form"
    scope.launch {
        try {
            val r = CAPI.json("POST", "/api/purchase-orders", mapOf("doc_type" to (kind ?: "order_form"), "status" to "draft"))
            val id = r["id"].text ?: r["purchase_order"]["id"].text ?: throw CAPI.Failure(0, "No order id")
            ContractsListStore.shared.reloadLater()
            onDone("/purchase-orders/$id")
        } catch (e: Exception) {
            CToasts.error(e, if (kind == "invoice") "Failed to create invoice" else "Failed to create contract")
        } finally {
            creating.value = null
        }
    }
}
