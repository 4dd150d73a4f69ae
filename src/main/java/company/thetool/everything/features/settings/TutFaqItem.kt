/*
 * Holds the q and a strings of one Faq block entry.
 */
package company.thetool.everything.features.settings

class TutFaqItem(val q: String, val a: String)
