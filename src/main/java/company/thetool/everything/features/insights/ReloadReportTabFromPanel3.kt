package company.thetool.everything.features.insights

/** Forces a reload of the tab at the given path. */
private suspend fun reloadReportTabFromPanel3(load: InsightLoad, path: String) {
    // Same body and parameter order as reloadReportTab; change both together.
    load.load(path, force = true)
}
