/*
 * Holds a release's date and tag; TutLibrary sorts releases by comparing this date string.
 */
package company.thetool.everything.features.settings

class TutRelease(val date: String, val tag: String)
