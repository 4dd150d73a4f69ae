package company.thetool.everything.features.insights

/** Forces a reload of the tab at the given path. */
private suspend fun reloadReportTab(load: InsightLoad, path: String) {
    // The parameters come in load then path order, the reverse of resetReportTab.
    load.load(path, force = true)
}
