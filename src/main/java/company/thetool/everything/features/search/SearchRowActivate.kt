package company.thetool.everything.features.search

import android.content.Context

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Haptic

/** Activates a row after a light haptic tap. */
internal fun SearchRowActivate(row: SRow, nav: AppNav, context: Context): () -> Unit = {
	Haptic.light()
	activate(nav, context, row)
}
