package company.thetool.everything.features.finance

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.tap

// Income section of the finance list: loading and empty states, the totals
// row, and a labelled group of income rows for each month.
private fun LazyListScope.income(model: FinanceModel, open: (String) -> Unit) {
    // Checked before emptiness, so an empty list not yet loaded shows loading, not the empty
    // state.
    if (!model.incomeLoaded) item { IncomeLoading() }
    else if (model.incomeDocs.isEmpty()) item { IncomeEmpty() }
    else {
        item {
            FinanceTotals(
                listOf(
                    "This month" to model.incomeTotal(FinanceModel.monthStart),
                    "This year" to model.incomeTotal(FinanceModel.yearStart),
                ),
                model.displayCurrency,
            )
        }
        // Each label is keyed "m-$month", so month values must be unique; a repeated key in a lazy
        // list throws at runtime.
        model.incomeMonths.forEach { (month, list) ->
            item(key = "m-$month") { FinSectionLabel(month) }
            // Rows carry no key. A doc whose docId() is null shows but ignores taps.
            itemsIndexed(list) { _, doc ->
                IncomeRow(
                    doc,
                    Modifier
                        .padding(horizontal = Metrics.gutter)
                        .tap { doc.docId()?.let { open(it) } },
                )
            }
        }
    }
}
