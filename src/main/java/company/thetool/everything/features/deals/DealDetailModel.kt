package company.thetool.everything.features.deals

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import company.thetool.everything.data.AppSession
import company.thetool.everything.features.search.RecentHistory
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Screen state for a single deal: its loaded detail, pipeline stages,
// open task count and conversations.
class DealDetailModel(val id: String) {
    /**
     * Stays null until the first successful load, and update does nothing while it is null.
     */
    var data by mutableStateOf<DealDetailData?>(null); private set
    var failure by mutableStateOf<String?>(null); private set
    // Stage options used to resolve the deal's current stage.
    var stages by mutableStateOf<List<DealStage>>(emptyList()); internal set

    val deal get() = data?.deal

    // The deal's current stage row, from the already-loaded stage list.
    val stage: DealStage? get() { val d = deal ?: return null; return stages.firstOrNull { it.value == d.stage } }

    suspend fun load() {
        try {
            val fresh = DealsService.detail(id)
            data = fresh
            failure = null
            val company = fresh.companies.firstOrNull()
            RecentHistory.record(RecentHistory.Visit(
                "deal", id, fresh.deal.name, company?.name, company?.logoUrl, company?.domain
            ))
            // Runs only after data is set, so if loadDealDetail throws, the loaded detail stays on
            // screen and failure is set as well; coroutineScope makes load wait for any children
            // loadDealDetail launches.
            coroutineScope { loadDealDetail(this@DealDetailModel, fresh) }
        } catch (e: Exception) {
            // Cancellation is rethrown so it propagates instead of being shown as a load error.
            if (e is CancellationException) throw e
            failure = e.message ?: "Something went wrong."
        }
    }

    suspend fun refreshTasks() {
        openTasks = DealsService.openTasks(id)
    }

    var openTasks by mutableIntStateOf(0); internal set

    var conversations by mutableStateOf<List<JsonObject>?>(null)
    suspend fun loadConversations(force: Boolean = false) {
        // A cached list is returned as is unless force is true.
        if (!force && conversations != null) return
        // A failed or cancelled fetch stores nothing, so the next call retries; a failure shows an
        // error.
        conversations = runCatching { DealsService.conversations(id) }.getOrElse {
            if (it is CancellationException) throw it
            Toasts.error("Failed to load emails"); return
        }
    }

    val tcv: Double? get() {
        val d = deal ?: return null
        val lines = data?.products ?: return null
        if (lines.isEmpty()) return d.amount
        var recurring = 0.0; var oneTime = 0.0
        // A missing interval counts as monthly, and so does any unrecognised one; each recurring
        // price is converted to a per-month amount.
        for (l in lines) when (l.billingInterval ?: "month") {
            "year" -> recurring += l.price / 12
            "month" -> recurring += l.price
            "week" -> recurring += l.price * 52 / 12
            "day" -> recurring += l.price * 365 / 12
            "one-time" -> oneTime += l.price
            else -> recurring += l.price
        }
        // A one-time line is multiplied by seat count but not by contract months. For example, one
        // yearly line at 1200 gives 100 per month, and one one-time line is 500. With 2 users and
        // 12 months, that is 100·2·12 + 500·2 = 3400, and a fixed discount of 400 leaves 3000.
        val qty = (d.userCount ?: 1).toDouble()
        val months = DealValue.months(d.contractLength, d.contractLengthUnit)
        var tcv = recurring * qty * months + oneTime * qty
        if (d.discountType == "percent" && d.discountValue > 0) tcv *= 1 - d.discountValue / 100
        if (d.discountType == "fixed" && d.discountValue > 0) tcv -= d.discountValue
        // Rounds to cents and never goes below zero. With no product lines, the deal's own amount
        // is returned earlier without any discount.
        tcv = max(0.0, Math.round(tcv * 100) / 100.0)
        return tcv
    }
    val value: DealValue
        get() = deal?.let {
            DealValue(tcv, it.billingCycle, it.contractLength, it.contractLengthUnit)
        } ?: DealValue(null, "annual", 1, "year")

    /** Applies the change locally, sends it, and reverts on failure. */
    fun update(field: String, value: Any?, apply: (DealRecord) -> DealRecord) {
        val cur = data ?: return
        val snapshot = cur.deal
        // Optimistic edit: the screen shows the change before the request is sent.
        data = cur.copy(deal = apply(snapshot))
        Haptic.success()
        AppSession.scope.launch {
            try {
                val fresh = DealsService.update(id, mapOf(field to value))
                if (fresh != null) {
                    // Keeps the locally known last-activity fields instead of the server's values
                    // for them.
                    val merged = fresh.copy(lastActivityAt = snapshot.lastActivityAt, lastActivityKind = snapshot.lastActivityKind)
                    // Copies from the current data, not cur, so fields changed since this edit
                    // began are kept.
                    data = data?.copy(deal = merged)
                    DealsStore.replace(merged)
                }
            } catch (_: Exception) {
                // Puts back the deal as it was before this edit.
                data = data?.copy(deal = snapshot)
                // Underscores in the field name become spaces, so "close_date" is shown as "close
                // date".
                Toasts.error("Failed to update ${field.replace('_', ' ')}")
            }
        }
    }

    /** Links a contact, company or product (the first one given), then
     *  reloads the deal. */
    fun link(contact: String? = null, company: String? = null, product: DealProductOption? = null) {
        // Runs in the session scope, so the request continues after the caller's scope ends.
        AppSession.scope.launch {
            try {
                // Only the first non-null argument is linked; if all are null, the deal is just
                // reloaded.
                when {
                    contact != null -> DealsService.linkContact(id, contact)
                    company != null -> DealsService.linkCompany(id, company)
                    product != null -> DealsService.linkProduct(id, product)
                }
                // load catches its own non-cancellation errors into failure, so this catch mainly
                // reports failed link calls.
                load()
            } catch (_: Exception) {
                Toasts.error(when { contact != null -> "Failed to add person"; company != null -> "Failed to add company"; else -> "Failed to add product" })
            }
        }
    }
}
