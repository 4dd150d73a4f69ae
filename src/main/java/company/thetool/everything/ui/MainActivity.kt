/*
 * Starts the app session, passes any data URI from the launch or a later intent to Auth, and shows
 * AppRoot, which swaps between signed-in and signed-out content. Composables reach this activity
 * through LocalContext to ask for permissions, open external pages or the battery-optimisation
 * screen, and sign out. A microphone request stores its caller in micCallback until the permission
 * result arrives, then clears it.
 */
package company.thetool.everything.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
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
import company.thetool.everything.data.AppSession
import company.thetool.everything.nav.Features
import company.thetool.everything.ui.kit.LocalDark
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The launcher activity: AppRoot in the chosen appearance; takes the sign-in redirect. */
class MainActivity : ComponentActivity() {

    /**
     * Holds one pending caller only; a second request before the first answer replaces it, so only
     * the latest caller hears back.
     */
    private var micCallback: ((Boolean) -> Unit)? = null
    /**
     * Registered as a field initialiser, so the launcher exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micCallback?.invoke(granted)
        micCallback = null
    }
    /**
     * The answer is ignored; callers get no result.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSession.start()
        // A null intent or a missing data URI is skipped; otherwise the URI, such as the sign-in
        // redirect, goes to Auth.
        intent?.data?.let { Auth.handleCallback(it) }
        // AppRoot reads the kit's appearance (LocalDark follows the Appearance setting).
        setContent { AppRoot() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one, not the launch
        // intent.
        setIntent(intent)
        intent.data?.let { Auth.handleCallback(it) }
    }

    /** Asks for the microphone when it isn't granted yet; [onResult] gets the answer. */
    fun requestMicrophone(onResult: (Boolean) -> Unit) {
        // When already granted, answers at once without showing a dialog or touching micCallback.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            onResult(true)
            return
        }
        micCallback = onResult
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    fun requestNotifications() {
        // The notification permission is requested at runtime only from API 33; below that nothing
        // is shown.
        if (Build.VERSION.SDK_INT >= 33) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun openExternal(url: String) {
        // Any failure, such as no app handling the URI, is dropped silently.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    fun askToIgnoreBatteryOptimizations() {
        runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
    }

    /** Every feature's sign-out hook, then the session itself. */
    suspend fun signOut() {
        // Each hook runs on IO and a throwing hook doesn't stop the rest; Auth.signOut runs only
        // after all hooks finish.
        withContext(Dispatchers.IO) { Features.all.forEach { runCatching { it.onSignedOut() } } }
        Auth.signOut()
    }
}

// Auth gate on the Palette ground colour. The system bar style follows the
// current light/dark mode, and the content cross-fades with Motion.smooth()
// whenever a session appears or goes away.
@Composable
private fun AppRoot() {
    val session by Auth.session.collectAsState()
    // Throws if AppRoot is hosted by any other activity.
    val activity = LocalContext.current as MainActivity
    val dark = LocalDark.current
    val ground = Palette.ground
    // Only presence matters, so the cross-fade runs on sign-in and sign-out, not when the session
    // object changes.
    val showRoot = session != null

    // Reapplies transparent bar styles each time the dark flag flips.
    LaunchedEffect(dark) {
        val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        activity.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }

    Box(modifier = Modifier.fillMaxSize().background(ground), contentAlignment = Alignment.TopStart) {
        AnimatedContent(
            targetState = showRoot,
            transitionSpec = {
                fadeIn(Motion.smooth()) togetherWith
                    fadeOut(Motion.smooth())
            },
            label = "root",
        ) { signedIn ->
            TheToolRoot(signedIn)
        }
    }
}
