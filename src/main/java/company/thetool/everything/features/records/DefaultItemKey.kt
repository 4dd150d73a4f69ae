/*
 * Item key function that returns null for every item.
 */
package company.thetool.everything.features.records

val defaultItemKey: (Any?) -> Any? = { null }
