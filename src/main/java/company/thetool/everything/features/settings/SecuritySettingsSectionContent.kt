/*
 * Renders the two-factor authentication block of the security settings and picks one of four
 * states from its inputs: an authenticator that is on, one that still needs a code, an enrollment
 * in progress, or none. The class keeps no state of its own. Every changing value lives in
 * MutableState holders owned by the caller. Buttons write to those holders directly or pass them
 * to removeAuthenticator, setUpAuthenticator and CodeRow, and suspend work runs in coroutines
 * launched on the given scope.
 */
package company.thetool.everything.features.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The enrollment Triple is used in three ways: first goes to CodeRow in the same slot that gets
 * the primary factor's id, second is the URI behind the QR code and the app link, and third is
 * shown as a key to copy.
 */
internal class SecuritySettingsSectionContent(
    private val primary: JsonNode?,
    private val needsChallenge: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val enrollment: MutableState<Triple<String, String, String>?>,
    private val busy: MutableState<Boolean>,
    private val aal: MutableState<String?>,
    private val verified: MutableState<List<JsonNode>>,
    private val hasPassword: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val code: MutableState<String>,
) {
    /**
     * An extension on ColumnScope, so it can only be called from inside a Column's content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        SettingsBlock(gap = 12.dp) {
            SecurityHeading(SettingsIconSet.shieldCheck, "Two-factor authentication")
            // Reads the state once so every branch below sees the same value, and so that
            // smart-casting lets the enrolling branch use it as non-null.
            val enrolling = enrollment.value
            // Branch order matters. A non-null primary always wins, so any pending enrollment is
            // hidden until primary becomes null.
            when {
                // A primary factor with no pending challenge counts as fully on.
                primary != null && !needsChallenge -> {
                    SettingsNote("On. The admin area asks for a code from your authenticator app.")
                    SettingsButton(
                        label = "Remove",
                        kind = SettingsButtonKind.Outline,
                        busy = busy.value,
                        onClick = remember(scope, primary) {
                            {
                                // Each click launches a new coroutine. The remember keys are only
                                // scope and primary, because the state holders are fixed
                                // constructor fields.
                                scope.launch {
                                    removeAuthenticator(
                                        primary = primary,
                                        busy = busy,
                                        aal = aal,
                                        verified = verified,
                                        hasPassword = hasPassword,
                                        loading = loading,
                                    )
                                }
                            }
                        },
                    )
                }
                // Reached only when primary exists and needsChallenge is true, so the user must
                // prove the existing factor before going on.
                primary != null -> {
                    Text(
                        "Enter the 6-digit code from your authenticator app",
                        style = Type.sans(13.sp, color = Palette.ink),
                    )
                    // Passes the existing factor's id, so verifying here checks against the
                    // enrolled authenticator rather than a new one.
                    CodeRow(
                        scope,
                        code,
                        busy,
                        enrollment,
                        aal,
                        verified,
                        hasPassword,
                        loading,
                        "Verify",
                        primary["id"].str,
                    )
                }
                enrolling != null -> {
                    SettingsNote(
                        "Scan this QR code with your authenticator app, then enter the 6-digit code it shows.",
                    )
                    // Keyed on the URI string, so the bitmap is built once for each enrollment and
                    // not on every recomposition. If qrBitmap returns null, the QR box is skipped
                    // but the manual key is still shown.
                    val qr = remember(enrolling.second) { qrBitmap(enrolling.second) }
                    qr?.let { bitmap ->
                        Box(
                            modifier =
                                Modifier
                                    .size(192.dp)
                                    .background(
                                        Color.White,
                                        ContinuousShape(12.dp),
                                    )
                                    .padding(8.dp)
                                    .semanticsLabel("Authenticator QR code"),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // 176 dp is the 192 dp box minus 8 dp of padding on each side, so the
                            // code fills the white area exactly.
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.size(176.dp),
                                contentScale = ContentScale.Fit,
                                // Nearest-neighbour scaling keeps the QR modules crisp.
                                filterQuality = FilterQuality.None,
                            )
                        }
                    }
                    // The key in enrolling.third lets the user add the account by typing it when
                    // scanning is not possible.
                    SettingsNote("Can't scan it? Enter this key instead:", 12)
                    SettingsCopyField(value = enrolling.third)
                    SettingsButton(
                        label = "Open in authenticator app",
                        kind = SettingsButtonKind.Outline,
                        onClick = remember(context, enrolling) {
                            {
                                // startActivity throws when no activity resolves the URI.
                                // runCatching turns that into a toast instead of a crash.
                                runCatching {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(enrolling.second)))
                                }.onFailure { SettingsToaster.error("No authenticator app on this phone") }
                            }
                        },
                    )
                    // Uses the id of the new enrollment, so a correct code confirms and turns on
                    // the new factor.
                    CodeRow(
                        scope,
                        code,
                        busy,
                        enrollment,
                        aal,
                        verified,
                        hasPassword,
                        loading,
                        "Verify and turn on",
                        enrolling.first,
                    )
                    // Disabled while busy, so enrollment cannot be cleared while a verify request
                    // started by CodeRow is running.
                    SettingsButton(
                        label = "Cancel",
                        kind = SettingsButtonKind.Ghost,
                        disabled = busy.value,
                        onClick = remember {
                            {
                                // Clearing enrollment with primary still null moves the block back
                                // to the "Off" branch on the next recomposition, and the typed
                                // code is reset so it does not carry over.
                                enrollment.value = null
                                code.value = ""
                            }
                        },
                    )
                }
                else -> {
                    SettingsNote(
                        "Off. Add an authenticator app (1Password, Google Authenticator, Authy). The admin area requires it.",
                    )
                    SettingsButton(
                        label = "Set up",
                        busy = busy.value,
                        onClick = remember(scope) {
                            {
                                // setUpAuthenticator receives only busy and enrollment. Once it
                                // fills enrollment, the enrolling branch is shown.
                                scope.launch {
                                    setUpAuthenticator(
                                        busy = busy,
                                        enrollment = enrollment,
                                    )
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
