package company.thetool.everything.features.settings

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** The A2P form's value for [key]; a field never typed in reads as empty. */
internal fun fieldValue(fields: SnapshotStateMap<String, String>, key: String): String = fields[key].orEmpty()

/** The review cards' name for [fieldValue]. */
internal fun v(fields: SnapshotStateMap<String, String>, key: String): String = fieldValue(fields, key)
