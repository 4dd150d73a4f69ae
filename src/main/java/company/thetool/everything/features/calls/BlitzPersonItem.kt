/*
 * Renders the person row at a given index of a lazy list, showing name, company and a formatted
 * phone number. The row is selected when the person's id is in CallBlitz.contactIds, and a click
 * toggles the person.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class BlitzPersonItem(
    private val persons: List<BlitzPerson>,
) : @Composable
    (LazyItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val person = persons[index]
        val selected = person.id in CallBlitz.contactIds
        BlitzRow(
            selected = selected,
            title = person.name,
            subtitle = person.companyName,
            meta = person.phone?.let { PhoneFormat.display(it) },
            trailing = { BlitzCallButton(person, it) },
            onClick = remember(person) { { CallBlitz.toggle(person) } },
        )
    }
}
