/*
 * Declares four phases in this order, Loading, NotInstalled, Installed, Connected, with no
 * behaviour attached.
 */
package company.thetool.everything.features.settings

internal enum class ExtPhase { Loading, NotInstalled, Installed, Connected }
