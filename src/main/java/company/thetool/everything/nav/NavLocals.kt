package company.thetool.everything.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import company.thetool.everything.ui.kit.WhileShown

import java.util.UUID

/** Insets the shell chrome reserves around its content. */
val LocalShellInsets = staticCompositionLocalOf { ShellInsets() }

/** The shell's [AppNav], provided by MainShell. */
val LocalNav = staticCompositionLocalOf<AppNav> { error("No AppNav: wrap in MainShell") }

/**
 * Whether the current shell subtree is rendered inside a pushed page nav
 * entry rather than as a tab root. False at tab roots.
 */
val LocalIsPushed = compositionLocalOf { false }

/** The lower-case spellings some screens use for [LocalNav] and [LocalIsPushed]. */
@get:JvmName("getLocalNavAlias") val localNav get() = LocalNav
@get:JvmName("getLocalIsPushedAlias") val localIsPushed get() = LocalIsPushed

/**
 * Publish the page's create action ([label], [run]) to [AppNav.create] for as
 * long as this is composed; [id] identifies what the action belongs to and
 * re-publishes it when it changes.
 */
@Composable
fun PageCreate(label: String, id: String, run: () -> Unit) {
    val nav = LocalNav.current
    // Two instances of a page can be on screen across a history change, so
    // the key is made per-instance: a dispose only clears the action this
    // instance published.
    val instance = remember { UUID.randomUUID().toString() }
    // Keyed on id and label only: a new run lambda alone does not re-publish, so the one captured
    // at the last key change stays published.
    DisposableEffect(id, label) {
        val key = "$id#$instance"
        nav.create = CreateAction(key, label, run)
        onDispose {
            // Example: instance A publishes "x#a", then B publishes "x#b"; A's dispose sees "x#b"
            // and leaves it.
            if (nav.create?.id == key) nav.create = null
        }
    }
}

/**
 * Hide the system bars while this is composed and show them again when it
 * leaves.
 */
@Composable
fun Immersive() {
    val nav = LocalNav.current
    // A plain flag, not a count: of two overlapping Immersive effects, the first to leave sets it
    // false.
    WhileShown(Unit, { nav.immersive = true }, { nav.immersive = false })
}
