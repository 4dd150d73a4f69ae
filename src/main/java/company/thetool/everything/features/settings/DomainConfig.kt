/*
 * Pairs a DomainKind with its title, example and blurb texts.
 */
package company.thetool.everything.features.settings

internal data class DomainConfig(val kind: DomainKind, val title: String, val example: String, val blurb: String)
