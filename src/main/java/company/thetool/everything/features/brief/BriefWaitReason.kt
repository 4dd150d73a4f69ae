/*
 * Reasons a BriefWait.Notice can carry, one per notice.
 */
package company.thetool.everything.features.brief

enum class BriefWaitReason {
    NoDevice, Offline, SignedOut, MissingCli, Unclaimed, TimedOut, Failed
}
