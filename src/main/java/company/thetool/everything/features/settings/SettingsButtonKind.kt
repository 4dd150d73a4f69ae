/*
 * Enumerates the five kinds a settings button can take.
 */
package company.thetool.everything.features.settings

enum class SettingsButtonKind { Primary, Outline, Ghost, Destructive, Danger }
