package company.thetool.everything.features.settings

// A recording kind with its user-facing label and detail text.
internal class RecordingKind(val kind: String, val label: String, val detail: String)
