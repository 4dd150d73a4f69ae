/*
 * Renders the company row at a given index of a lazy list from the JSON company list. The row is
 * selected when the company id is in CallBlitz.companyIds, and a click toggles the company
 * together with its people.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.data.str
import kotlinx.serialization.json.JsonObject

internal class BlitzCompanyItem(
    private val companies: List<JsonObject>,
    private val companyContacts: MutableState<Map<String, List<*>>>,
) : @Composable
    (LazyItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val company = companies[index]
        val id = company.str("id").orEmpty()
        // Counts the contacts stored under this id; a company with no entry counts as zero, so its
        // subtitle reads "0 people".
        val people = companyContacts.value[id].orEmpty().size
        BlitzRow(
            selected = id in CallBlitz.companyIds,
            title = company.str("name") ?: "Unknown",
            subtitle = if (people == 1) "1 person" else "$people people",
            meta = null,
            trailing = { BlitzCallButton(company, it) },
            onClick = remember(id) { { CallBlitz.toggleCompany(id, companyContacts.value[id].orEmpty().filterIsInstance<BlitzPerson>()) } },
        )
    }
}
