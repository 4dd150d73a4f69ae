/*
 * Renders deal table cells for money, days and entity chips, and each cell falls back to the faint
 * placeholder from PinnedTableStyle when it has nothing to show. The menu helpers only read or
 * assign the value of a MutableState the caller owns, so the caller decides where that state
 * lives. openChipPerson turns a chip into a people route on AppNav.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PinnedTableStyle
import company.thetool.everything.ui.kit.Type

// MARK: - Table cells

@Composable
internal fun DealCellMoney(record: DealRecord, amount: Double?) {
    // A null amount shows the faint placeholder rather than a formatted zero, and the currency
    // comes from the record.
    if (amount != null) {
        Text(
            text = DealFormat.money(amount, record.currency),
            style = Type.sans(
                13.sp,
                color = Palette.ink.copy(alpha = 0.8f)
            )
        )
    } else {
        PinnedTableStyle.Faint()
    }
}

@Composable
internal fun DealCellDay(day: String?) {
    val formatted = DealFormat.shortDay(day)
    // Any null from DealFormat.shortDay, whether the day was null or not, falls back to the faint
    // placeholder.
    if (formatted != null) {
        Text(
            text = formatted,
            style = Type.sans(
                13.sp,
                color = Palette.ink.copy(alpha = 0.75f)
            )
        )
    } else {
        PinnedTableStyle.Faint()
    }
}

@Composable
internal fun DealCellChips(list: List<DealEntityChip>, isCompany: Boolean) {
    if (list.isEmpty()) {
        PinnedTableStyle.Faint()
    } else {
        // Only the first chip is drawn; the rest are summarised as "+N".
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DealEntityPill(list[0].name, list[0].imageUrl, isCompany)
            // With three chips, the first is drawn as a pill followed by "+2", while a single chip
            // draws no count.
            if (list.size > 1) {
                Text(
                    text = "+${list.size - 1}",
                    style = Type.sans(
                        11.sp,
                        FontWeight.Medium,
                        color = Palette.secondary
                    )
                )
            }
        }
    }
}

// MARK: - Navigation and state helpers

internal fun stageMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setStageMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    // Assigning the state's value makes Compose recompose any composable that read it through
    // stageMenuOpen.
    state.value = value
}

internal fun priorityMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setPriorityMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun openChipPerson(nav: AppNav, chip: DealEntityChip) {
    // The chip id goes into the path exactly as given, with no encoding.
    nav.open("/people/${chip.id}")
}
