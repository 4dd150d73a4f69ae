package company.thetool.everything.nav

import company.thetool.everything.ui.kit.NavApp

// Unhides an app in the given space.
suspend fun showNavApp(app: NavApp, space: UserSpace) =
    SpacesStore.setHidden(app.href, false, space.id)
