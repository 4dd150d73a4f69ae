/*
 * Two inbox targeting pages, each pairing a raw key with a display label.
 */
package company.thetool.everything.features.inbox

/** The two targeting pages. */
enum class InboxTarget(val raw: String, val label: String) {
    Accounts("accounts", "Target accounts"),
    Prospects("prospects", "Target prospects"),
}
