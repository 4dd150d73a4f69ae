package company.thetool.everything.features.inbox

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The inbox's Compose resources. The library reads each item's path from the app's assets or, failing
 * that, from the classpath (src/main/resources).
 */
@OptIn(InternalResourceApi::class)
object Res {
    private const val DIR = "composeResources/company.thetool.everything.features.inbox"

    object drawable {
        val giphy_white: DrawableResource by lazy {
            DrawableResource("drawable:giphy_white", setOf(ResourceItem(emptySet(), "$DIR/drawable/giphy_white.xml", -1, -1)))
        }
    }
}
