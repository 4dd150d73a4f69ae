package company.thetool.everything.features.linkedin

import androidx.compose.runtime.MutableState
import company.thetool.everything.linkedin.LinkedInSession
import company.thetool.everything.service.TunnelService
import company.thetool.everything.ui.MainActivity

// Sign out, let the tunnel service pick up the new state, then clear the in-progress flag.
internal suspend fun disconnectLinkedIn(activity: MainActivity, disconnecting: MutableState<Boolean>) {
    LinkedInSession.disconnect()
    TunnelService.sync(activity)
    // Runs only after both calls return; if either throws, the flag stays true.
    disconnecting.value = false
}
