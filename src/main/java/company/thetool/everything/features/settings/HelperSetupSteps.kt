/*
 * Runs a two-step setup flow for a desktop helper. The install step offers Mac and Windows
 * downloads with version, size and install notes. The connect step requests a pairing code and
 * shows it with a countdown that updates every second. The state is kept in remembered values
 * inside the composable, and several are held as MutableState objects so the manifest loader, the
 * mint call and the step wrapper can write into them directly. A LaunchedEffect loads the
 * manifests once, and the install step shows a skeleton until that attempt ends.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import java.time.Instant
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.launch

// Connect Everything Helper to a Mac or Windows computer: install the
// helper from its download, then pair the computer with a code.
@Composable
fun HelperSetupSteps(mobile: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The holder and the delegated var point at the same state: the holder is handed to the mint
    // helper to write, and reads through `code` recompose this screen.
    val codeState = remember { mutableStateOf<String?>(null) }
    var code by codeState
    val expiresAtState = remember { mutableStateOf<Instant?>(null) }
    var expiresAt by expiresAtState
    // While true, this drives the loading look on both code buttons and makes mint() return early.
    val mintingState = remember { mutableStateOf(false) }
    var minting by mintingState
    // Phones can't run the helper, so they open on the Connect step.
    val stepState = remember { mutableStateOf(if (mobile) 2 else 1) }
    var step by stepState
    var downloaded by remember { mutableStateOf(false) }
    // Starts as "macos" and changes only through the manifest loader or a download button; it
    // decides which release's details, notes and warnings appear.
    val platformState = remember { mutableStateOf("macos") }
    var platform by platformState
    val macState = remember { mutableStateOf<SJ?>(null) }
    var mac by macState
    val windowsState = remember { mutableStateOf<SJ?>(null) }
    var windows by windowsState
    // False shows the skeleton; it becomes true after the first load attempt, whether it succeeded
    // or failed.
    val manifestsLoadedState = remember { mutableStateOf(false) }
    var manifestsLoaded by manifestsLoadedState

    // Loads the Mac and Windows release manifests for the install step.
    suspend fun loadManifests() {
        // Any failure becomes null here, which leaves both releases null and shows the unavailable
        // message.
        // Windows is chosen only when there is no Mac release, so a Windows-only manifest opens on
        // its own details. The platform never switches back to macOS here.
        runCatching { HelperManifestLoader(macState, windowsState, platformState, manifestsLoadedState).load() }
        // Set after runCatching, so a failed load still ends the skeleton. A later "Try again"
        // leaves it true, so no skeleton appears during a retry.
        manifestsLoaded = true
    }

    // Requests a fresh pairing code; the buttons show progress meanwhile.
    fun mint() {
        // Both "Get pairing code" and "New code" go through here, so a second tap during a request
        // does not start another.
        if (minting) return
        // Fully qualified to name the top-level mint explicitly, since this local function has the
        // same name.
        company.thetool.everything.features.settings.mint(scope, mintingState, codeState, expiresAtState)
    }

    @Composable
    fun Step(number: Int, title: String, content: @Composable () -> Unit) {
        // Every step is given the same step state, so all of them render against one current-step
        // value.
        HelperSetupStep(stepState, number, title, content)
    }

    // Keyed on Unit, so the load runs once when this enters composition and not on recomposition.
    LaunchedEffect(Unit) {
        loadManifests()
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Step(1, "Install Everything Helper") {
            // Copied into locals so the null checks below smart-cast; delegated state properties
            // can't be smart-cast.
            val macRelease = mac
            val windowsRelease = windows
            when {
                !manifestsLoaded -> MSBodySkeleton(lines = 1)
                macRelease == null && windowsRelease == null -> {
                    MSText("The download is unavailable right now.")
                    MSButton("Try again", kind = SettingsButtonKind.Outline) {
                        // Launched in the remembered scope, so the retry is cancelled if this
                        // composable leaves composition.
                        scope.launch { loadManifests() }
                    }
                }
                else -> {
                    SettingsFlow {
                        val uriHandler = LocalUriHandler.current
                        macRelease?.let { release ->
                            MSButton("Download for Mac", kind = SettingsButtonKind.Outline) {
                                // Choosing a download also switches the details below to that
                                // platform. It also flips the link text to "Downloaded, next
                                // step". Without an installer entry it opens the release's archive.
                                platform = "macos"
                                downloaded = true
                                // Uses pkgUrl when it has text and otherwise the release's url
                                // entry.
                                uriHandler.openUri(release.get("pkgUrl").text ?: release.get("url").str)
                            }
                        }
                        windowsRelease?.let { release ->
                            MSButton("Download for Windows", kind = SettingsButtonKind.Outline) {
                                platform = "windows"
                                downloaded = true
                                // Uses installerUrl when it has text and otherwise the release's
                                // url entry.
                                uriHandler.openUri(release.get("installerUrl").text ?: release.get("url").str)
                            }
                        }
                    }
                    MSText(
                        "From a phone, these share the download so you can open it on your computer.",
                        size = 12.sp,
                    )
                    // Null when the chosen platform has no release, for example when platform is
                    // "windows" but only a Mac release loaded.
                    val resource = if (platform == "windows") windowsRelease else macRelease
                    run {
                        // If platform is "windows" but there is no Windows release, this falls
                        // through to the Mac line. Example: version "2.1", minWindows "10.0.19041"
                        // and nodeBundled true give "Version 2.1 · <size> · Windows 10 or later ·
                        // nothing else to install".
                        val releaseLine: String? = if (platform == "windows" && windowsRelease != null) {
                            // The pair's second value is a byte count passed to helperSize; zero
                            // or less drops the size segment entirely.
                            val chosen = preferredDownload(windowsRelease, "installerUrl", "installerBytes")
                            val version = windowsRelease.get("version").str
                            val sizePart = if (chosen.second > 0) " \u00B7 ${helperSize(chosen.second)}" else ""
                            val minMajor = windowsRelease.get("minWindows").str.substringBefore('.')
                            // substringBefore('.') keeps only the major number, and an empty
                            // result falls back to "10".
                            val minVersion = minMajor.ifEmpty { "10" }
                            val nothingBundled = if (windowsRelease.get("nodeBundled").isTrue()) " \u00B7 nothing else to install" else ""
                            "Version " + version + sizePart + " \u00B7 Windows " + minVersion + " or later" + nothingBundled
                        } else if (macRelease != null) {
                            val chosen = preferredDownload(macRelease, "pkgUrl", "pkgBytes")
                            val version = macRelease.get("version").str
                            val sizePart = if (chosen.second > 0) " \u00B7 ${helperSize(chosen.second)}" else ""
                            // For example, "14.2" becomes "14"; an empty value falls back to "13"
                            // on the next line.
                            val minMajor = macRelease.get("minMacOS").str.substringBefore('.')
                            val minVersion = minMajor.ifEmpty { "13" }
                            "Version " + version + sizePart + " \u00B7 macOS " + minVersion + " or later"
                        } else null
                        if (releaseLine != null) {
                            MSText(releaseLine, size = 12.sp)
                        }
                        // The pair's first value picks the installer wording over the archive
                        // wording. No note appears when the platform has no matching release.
                        val installNote: String? = if (platform == "macos" && resource != null) {
                            if (preferredDownload(resource, "pkgUrl", "pkgBytes").first) {
                                "The installer opens the app when it finishes."
                            } else {
                                "Unzip it, move Everything Helper to your Applications folder, and open it."
                            }
                        } else if (platform == "windows" && resource != null) {
                            if (preferredDownload(resource, "installerUrl", "installerBytes").first) {
                                "The installer starts the helper and sets up Claude Code."
                            } else {
                                "Unzip it and double-click install.cmd. It asks for the code from the next step."
                            }
                        } else null
                        if (installNote != null) {
                            MSText(installNote, size = 12.sp)
                        }
                    }
                    // Shown only for Windows, to say which features a PC covers and that iMessage
                    // needs a Mac.
                    if (platform == "windows") {
                        MSText(
                            "A PC runs the assistant, dictation and meeting recording. iMessage needs a Mac.",
                            size = 12.sp,
                        )
                    }
                    if (platform == "macos") {
                        // Safe call because macRelease can be null here even with platform
                        // "macos", when only a Windows release loaded.
                        if (macRelease?.get("gatekeeper")?.string == "blocked") {
                            GatekeeperHelpPublic()
                        }
                    }
                    // The warning appears only when the Windows release's "signed" entry is not
                    // true.
                    if (platform == "windows" && windowsRelease != null && !windowsRelease.get("signed").isTrue()) {
                        MSPanel(padding = 6.dp) {
                            MSText("This installer isn't signed, so Windows may warn before it installs. Choose More info, then Run anyway.")
                        }
                    }
                    MSTextLink(
                        text = if (downloaded) "Downloaded, next step" else "I already have it",
                    ) {
                        // max keeps the flow from moving backward if the step is already past 1.
                        step = max(step, 2)
                    }
                }
            }
        }
        Step(2, "Connect this computer") {
            // Copied into a local so the non-null branch can use it as a String.
            val pairingCode = code
            if (pairingCode == null) {
                MSText(
                    "Get a pairing code here, then type it into the helper's menu on your computer.",
                )
                MSButton(
                    "Get pairing code",
                    icon = SG.laptop,
                    isLoading = minting,
                ) {
                    mint()
                }
            } else {
                MSText(
                    "In the Everything Helper menu on your computer, choose Connect and type this code. The computer shows up here once it's in.",
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = pairingCode.chunked(1).joinToString(" "),
                        style = Type.sans(30.sp, FontWeight.SemiBold, Palette.ink)
                            .copy(fontFamily = FontFamily.Monospace),
                    )
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .tap {
                                // Copies the unspaced code, not the spaced display text.
                                copyToClipboard(context, pairingCode)
                                SettingsToaster.success("Code copied")
                            }
                            .semanticsLabel("Copy code"),
                        contentAlignment = Alignment.Center,
                    ) {
                        IconView(Icon.copy, size = 15.dp, tint = Palette.secondary)
                    }
                }
                // The countdown appears only once an expiry is known.
                expiresAt?.let { expiry ->
                    // Re-read the clock each second so the remaining time
                    // ticks live instead of reflecting a mint-time constant.
                    var now by remember { mutableStateOf(Instant.now()) }
                    // Keyed on the expiry, so a new code restarts the ticker. The loop ends when
                    // this block leaves composition or the key changes.
                    LaunchedEffect(expiry) {
                        while (true) { kotlinx.coroutines.delay(1_000); now = Instant.now() }
                    }
                    // Example: 65 seconds left gives minutes 1 and remainder 5, shown as "Expires
                    // in 1:05". Zero or fewer seconds shows "Expired".
                    val seconds = (expiry.epochSecond - now.epochSecond).toInt()
                    MSText(
                        if (seconds > 0) {
                            val minutes = seconds / 60
                            val remainder = seconds % 60
                            // Locale.US keeps the zero-padded seconds in ASCII digits whatever the
                            // device locale is.
                            val padded = String.format(Locale.US, "%02d", remainder)
                            "Expires in $minutes:$padded"
                        } else {
                            "Expired"
                        },
                        size = 12.sp,
                    )
                }
                // Uses the same mint guard, so this button also shows loading and ignores taps
                // while a request is in flight.
                MSButton(
                    "New code",
                    icon = Icon.refresh.asset,
                    kind = SettingsButtonKind.Outline,
                    isLoading = minting,
                ) {
                    mint()
                }
            }
        }
    }
}
