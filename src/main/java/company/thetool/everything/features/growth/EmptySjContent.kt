package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

import company.thetool.everything.features.settings.SJ

// Content that draws nothing for the given item.

internal val emptySjContent: @Composable (SJ) -> Unit = {}
