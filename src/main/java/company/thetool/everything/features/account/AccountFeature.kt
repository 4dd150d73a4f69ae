/*
 * Registers a feature with the id "account" whose screen lookup returns null for every href.
 */
package company.thetool.everything.features.account

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

object AccountFeature : Feature() {
    override val id = "account"

    override fun screen(href: Href): Screen? = null
}
