package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import company.thetool.everything.ui.kit.PageTitle

// Static composable list items used by TargetingScreen.

internal val targetingTitle: @Composable LazyItemScope.() -> Unit = {
    PageTitle("Targeting")
}
