/*
 * Holds a person's name and an optional avatar string, both immutable.
 */
package company.thetool.everything.features.settings

internal class SecretPerson(val name: String, val avatar: String?)
