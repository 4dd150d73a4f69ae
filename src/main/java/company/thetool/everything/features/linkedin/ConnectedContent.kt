/*
 * Renders the body of the LinkedIn screen and picks between a signed-out prompt and a connected
 * view from the session state. Every input arrives as a Compose state holder owned by the caller,
 * so reading .value here recomposes this content when those values change; only disconnecting is
 * written here. The sign-in buttons push the connect route onto nav, and Disconnect launches the
 * forwarder shutdown on the caller's scope. The battery card appears only while batteryOk is
 * false.
 */
package company.thetool.everything.features.linkedin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.linkedin.LinkedInSession
import company.thetool.everything.linkedin.LinkedInTunnelClient
import company.thetool.everything.linkedin.LinkedInVoyager
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.WebCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Parameters are state holders rather than plain values, so each read subscribes this composable
 * to changes, and the caller keeps them alive across recompositions.
 */
@Composable
internal fun ConnectedContent(
    nav: AppNav,
    state: State<LinkedInSession.State>,
    account: State<LinkedInVoyager.Account?>,
    scope: CoroutineScope,
    activity: MainActivity,
    disconnecting: MutableState<Boolean>,
    status: State<LinkedInTunnelClient.Status>,
    now: MutableLongState,
    batteryOk: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(horizontal = Metrics.gutter).padding(top = 8.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Any state other than SignedOut, including Expired, falls through to the connected
        // layout, so an expired session still shows the account card and Disconnect.
        if (state.value == LinkedInSession.State.SignedOut) {
            WebCard {
                SignedOutHeader()
            }
            Text(
                "Sign in to LinkedIn once on this phone. Messages, connection requests, " +
                    "enrichment and profile views then run from your phone, on its own " +
                    "connection.",
                style = Type.secondary,
            )
            OatButton(
                "Sign in to LinkedIn",
                Icon.brandLinkedin,
                onClick = { nav.push("/linkedin/connect") },
            )
        } else {
            // Computed once per recomposition, so the card's expired flag and the extra sign-in
            // button always agree.
            val expired = state.value == LinkedInSession.State.Expired
            WebCard {
                AccountCard(account.value, expired = expired)
            }
            Text(
                "Your queued LinkedIn work runs from this phone, even with the app closed. " +
                    "Your desktop extension covers it when the phone is away.",
                style = Type.secondary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // An expired session gets a way back in beside the disconnect button.
                if (expired) {
                    OatButton(
                        "Sign in again",
                        Icon.brandLinkedin,
                        onClick = { nav.push("/linkedin/connect") },
                    )
                }
                // The label and the enabled flag both read disconnecting, so taps are ignored
                // while a disconnect is in flight.
                OatButton(
                    if (disconnecting.value) "Disconnecting..." else "Disconnect",
                    secondary = true,
                    enabled = !disconnecting.value,
                    onClick = {
                        disconnecting.value = true
                        scope.launch {
                            // This runs inside the launched coroutine, so the flag resets only
                            // after stopAll returns, and the button stays disabled for the whole
                            // shutdown.
                            LinkedInForwarder.stopAll(activity)
                            disconnecting.value = false
                        }
                    },
                )
            }
            WebCard {
                // The holders are passed on rather than their values, so the reads happen inside
                // StatusDetails and recompose that card when they change.
                StatusDetails(status, now)
            }
            // Only asked for while battery optimisation still restricts the app.
            if (!batteryOk.value) {
                WebCard {
                    BackgroundDetails(activity)
                }
            }
        }
    }
}
