/*
 * Extension that calls load on an InsightLoad with force always set to true.
 */
package company.thetool.everything.features.insights

internal suspend fun InsightLoad.forceLoad(path: String) = load(path, force = true)
