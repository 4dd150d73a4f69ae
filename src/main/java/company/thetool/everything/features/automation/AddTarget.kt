/*
 * Pairs an optional parent string with an optional key string.
 */
package company.thetool.everything.features.automation

data class AddTarget(val parent: String?, val key: String?)
