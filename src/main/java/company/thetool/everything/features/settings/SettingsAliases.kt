package company.thetool.everything.features.settings

/** Short names the settings files use: SJ for [JsonNode], SG for the settings glyphs [SettingsIconSet]. */
typealias SJ = JsonNode

internal typealias SG = SettingsIconSet
