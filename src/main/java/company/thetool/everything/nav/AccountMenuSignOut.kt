package company.thetool.everything.nav

import company.thetool.everything.auth.Auth
import company.thetool.everything.ui.MainActivity

/**
 * Sign-out for the account menu: through [MainActivity] when there is one,
 * otherwise straight through [Auth].
 */
suspend fun signOutFromMenu(activity: MainActivity?) {
    // With an activity, only activity.signOut runs here; Auth.signOut is called directly only when
    // activity is null.
    if (activity != null) {
        activity.signOut()
    } else {
        // No activity to go through: sign out via Auth directly.
        Auth.signOut()
    }
}
