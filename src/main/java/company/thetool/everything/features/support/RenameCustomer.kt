package company.thetool.everything.features.support

// Renames the customer's company through the store.
internal suspend fun renameCustomer(store: CustomersStore, summary: CustomerSummary, name: String) {
    // Only the company id is passed; the rest of the summary is ignored.
    store.rename(summary.company.id, name)
}
