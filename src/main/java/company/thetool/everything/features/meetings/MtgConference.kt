/*
 * Enumerates seven conference kinds, each paired with a human-readable label string.
 */
package company.thetool.everything.features.meetings

enum class MtgConference(val label: String) {
  GoogleMeet("Google Meet"),
  Zoom("Zoom"),
  Teams("Microsoft Teams"),
  Webex("Webex"),
  FaceTime("FaceTime"),
  SlackHuddle("Slack huddle"),
  Phone("Phone")
}
