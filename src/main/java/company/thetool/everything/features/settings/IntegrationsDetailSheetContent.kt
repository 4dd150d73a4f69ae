package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The sheet's content for one integration id. */
private val integrationDetailContent: @Composable AnimatedContentScope.(String) -> Unit = { IntegrationDetailView(it) }

@Composable
internal fun IntegrationsDetailSheetContent(current: MutableState<String>) {
    // Changing current.value swaps the shown content, fading the new value in while the old one
    // fades out at the same time.
    AnimatedContent(
        targetState = current.value,
        // The sheet itself doesn't scroll: a panel taller than the screen (LinkedIn's message sync) scrolls here.
        modifier = Modifier.verticalScroll(rememberScrollState()),
        transitionSpec = {
            fadeIn() togetherWith fadeOut()
        },
        label = "integration",
        content = integrationDetailContent,
    )
}
