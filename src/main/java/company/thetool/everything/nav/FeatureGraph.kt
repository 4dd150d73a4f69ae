package company.thetool.everything.nav

import androidx.navigation.NavGraphBuilder

/** Mounts this feature's own nav-graph plumbing ([Feature.graph]) into [builder]. */
fun Feature.graph(builder: NavGraphBuilder) = builder.run { graph() }
