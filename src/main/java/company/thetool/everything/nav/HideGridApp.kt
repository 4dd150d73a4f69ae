package company.thetool.everything.nav

// Hides a grid app from the given space.
suspend fun hideGridApp(app: GridApp, space: UserSpace) = SpacesStore.setHidden(app.href, true, space.id)
