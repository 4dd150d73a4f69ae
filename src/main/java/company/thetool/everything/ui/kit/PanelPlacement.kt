package company.thetool.everything.ui.kit

/**
 * Where a menu opens relative to its trigger:
 * - [Cover] — over the trigger.
 * - [Below] — under the trigger.
 * - [AboveCentered] — above, centred.
 */
enum class PanelPlacement { Cover, Below, AboveCentered }
