/*
 * Defines Tone, a four-value enum visible only within this module.
 */
package company.thetool.everything.features.brief

internal enum class Tone { Good, Warn, Bad, Quiet }
