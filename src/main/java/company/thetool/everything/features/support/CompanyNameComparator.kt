package company.thetool.everything.features.support

// Orders customers by company name using the given name comparator.
internal fun companyNameOrder(comparator: Comparator<String>): Comparator<CustomerSummary> =
    compareBy(comparator) { it.company.name }
