/*
 * Groups an email's subject, greeting, body and signoff strings into one value compared by
 * content.
 */
package company.thetool.everything.features.contracts

data class EmailDefaults(val subject: String, val greeting: String, val body: String, val signoff: String)
