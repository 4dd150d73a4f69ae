/*
 * Keeps the auto-dialer options as one immutable value that round-trips through the app
 * preferences as a JSON string. save() writes json() under KEY, and load() reads that string back.
 * load() starts from the constructor defaults and copies in each field it finds, so a missing
 * entry, group or key leaves that default in place. Related options sit in nested groups
 * (voicemail, screening, callDelay, ringTimeout, callingHours), and their key names must stay the
 * same in json() and load().
 */
package company.thetool.everything.features.settings

import company.thetool.everything.EverythingApp
import org.json.JSONObject

// Auto-dialer settings, persisted as JSON in the app preferences under KEY.
public data class DialerSettings(
    val mode: String = "sequential",
    val parallelCount: Int = 3,
    val voicemailEnabled: Boolean = true,
    val voicemailAction: String = "skip",
    val screeningEnabled: Boolean = false,
    val screeningAction: String = "drop",
    val skipDuplicateHq: Boolean = false,
    val callDelayEnabled: Boolean = false,
    val callDelaySeconds: Int = 5,
    val ringTimeoutEnabled: Boolean = true,
    val ringTimeoutSeconds: Int = 25,
    val hoursEnabled: Boolean = false,
    val hoursBefore: String = "08:30",
    val hoursAfter: String = "19:00"
) {
    // Persist this instance as the auto-dialer settings entry; failures are ignored.
    public fun save() {
        // runCatching swallows any exception from the preferences or the JSON building, so a
        // failed save gives the caller no signal.
        runCatching { EverythingApp.prefs.edit().putString(KEY, json().toString()).apply() }
    }

    // Serialize to the nested JSON shape read back by load().
    public fun json(): JSONObject {
        // Flat options go at the top level, and each enabled flag is nested with its detail; with
        // the defaults, for example, callDelay becomes {"enabled":false,"seconds":5}.
        val out = JSONObject()
        out.put("mode", mode)
        out.put("parallelCount", parallelCount)
        out.put("voicemail", JSONObject().put("enabled", voicemailEnabled).put("action", voicemailAction))
        out.put("screening", JSONObject().put("enabled", screeningEnabled).put("action", screeningAction))
        out.put("skipDuplicateHq", skipDuplicateHq)
        out.put("callDelay", JSONObject().put("enabled", callDelayEnabled).put("seconds", callDelaySeconds))
        out.put("ringTimeout", JSONObject().put("enabled", ringTimeoutEnabled).put("seconds", ringTimeoutSeconds))
        out.put("callingHours", JSONObject().put("enabled", hoursEnabled).put("before", hoursBefore).put("after", hoursAfter))
        return out
    }

    public companion object {
        /**
         * This key is shared by save() and load(), so renaming it leaves settings that are already
         * stored unread.
         */
        public const val KEY: String = "auto-dialer-settings"

        // Load the persisted settings; fall back to defaults when missing or unreadable.
        public fun load(): DialerSettings {
            val opts = DialerSettings()
            // A missing entry (getString gives null) and a string that fails to parse as JSON both
            // end here, and all defaults are returned.
            val root = runCatching {
                EverythingApp.prefs.getString(KEY, null)?.let { JSONObject(it) }
            }.getOrNull() ?: return opts
            // optJSONObject gives null when a group is absent or is not an object, and the ?: on
            // each field below then keeps the default; a stored {"mode":"parallel"} loads mode
            // "parallel" with every other field at its default.
            val vm = root.optJSONObject("voicemail")
            val scr = root.optJSONObject("screening")
            val delay = root.optJSONObject("callDelay")
            val ring = root.optJSONObject("ringTimeout")
            val hours = root.optJSONObject("callingHours")
            // org.json coerces where it can, so a stored "4" for parallelCount loads as 4, while
            // "abc" falls back to 3; values are not range-checked here.
            return opts.copy(
                mode = root.optString("mode", opts.mode),
                parallelCount = root.optInt("parallelCount", opts.parallelCount),
                voicemailEnabled = vm?.optBoolean("enabled", opts.voicemailEnabled) ?: opts.voicemailEnabled,
                voicemailAction = vm?.optString("action", opts.voicemailAction) ?: opts.voicemailAction,
                screeningEnabled = scr?.optBoolean("enabled", opts.screeningEnabled) ?: opts.screeningEnabled,
                screeningAction = scr?.optString("action", opts.screeningAction) ?: opts.screeningAction,
                skipDuplicateHq = root.optBoolean("skipDuplicateHq", opts.skipDuplicateHq),
                callDelayEnabled = delay?.optBoolean("enabled", opts.callDelayEnabled) ?: opts.callDelayEnabled,
                callDelaySeconds = delay?.optInt("seconds", opts.callDelaySeconds) ?: opts.callDelaySeconds,
                ringTimeoutEnabled = ring?.optBoolean("enabled", opts.ringTimeoutEnabled) ?: opts.ringTimeoutEnabled,
                ringTimeoutSeconds = ring?.optInt("seconds", opts.ringTimeoutSeconds) ?: opts.ringTimeoutSeconds,
                hoursEnabled = hours?.optBoolean("enabled", opts.hoursEnabled) ?: opts.hoursEnabled,
                hoursBefore = hours?.optString("before", opts.hoursBefore) ?: opts.hoursBefore,
                hoursAfter = hours?.optString("after", opts.hoursAfter) ?: opts.hoursAfter
            )
        }
    }
}
