package company.thetool.everything.ui

import android.graphics.Color
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import company.thetool.everything.auth.Auth
import company.thetool.everything.ui.kit.LocalDark
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette

// Auth gate on the Palette ground colour. The system bar style follows the
// current light/dark mode, and the content cross-fades with Motion.smooth()
// whenever a session appears or goes away.
@Composable
private fun AppRoot() {
    val session by Auth.session.collectAsState()
    // Throws ClassCastException unless composed inside MainActivity, which the bar styling below
    // needs.
    val activity = LocalContext.current as MainActivity
    val dark = LocalDark.current
    val ground = Palette.ground
    // Only the null/non-null switch drives the fade; replacing one session with another does not
    // animate.
    val showRoot = session != null

    // Keyed on dark so both bars are restyled whenever the mode flips; transparent scrims keep
    // content edge to edge.
    LaunchedEffect(dark) {
        val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        activity.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }

    // The ground fill sits behind the cross-fade, so half-faded frames show it.
    Box(modifier = Modifier.fillMaxSize().background(ground), contentAlignment = Alignment.TopStart) {
        AnimatedContent(
            targetState = showRoot,
            transitionSpec = {
                fadeIn(Motion.smooth()) togetherWith
                    fadeOut(Motion.smooth())
            },
            label = "root",
        ) {
            TheToolRoot()
        }
    }
}
