package company.thetool.everything.features.support

// Orders customers by company name using the given name comparator.
private fun companyNameOrder(comparator: Comparator<String>): Comparator<CustomerSummary> =
    compareBy(comparator) { it.company.name }
