/*
 * Fills two Compose states for one vendor id: the matching expense_vendors row, and up to 500
 * expenses with that vendor_id ordered by date.
 */
package company.thetool.everything.features.finance

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads the vendor and its expenses in parallel; a failed query yields null.
internal suspend fun CoroutineScope.loadVendorDetail(
    id: String,
    vendor: MutableState<J?>,
    expenses: MutableState<List<J>>,
) {
    val vendorJob = async {
        runCatching {
            Db.from("expense_vendors")
                .select("id, name, domain, logo_url, category")
                .eq("id", id).limit(1).execute().json
        }.getOrNull()
    }
    val expensesJob = async {
        runCatching {
            Db.from("expenses").select("*").eq("vendor_id", id)
                .order("date", false).limit(500).execute().json
        }.getOrNull()
    }
    // Neither state is written until the vendor query finishes; the vendor is the first array
    // element, or null when that array is empty.
    vendor.value = J(vendorJob.await()).array.firstOrNull()
    expenses.value = J(expensesJob.await()).array
}
