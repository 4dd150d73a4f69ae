/*
 * Renders an empty-state entry for a lazy list of forms, with an icon, title, message and a "+
 * Form" button.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon

import kotlinx.coroutines.CoroutineScope

internal class CreateFormEmptyItem(
    private val scope: CoroutineScope,
    private val nav: AppNav,
    private val creating: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The cta pair ties the button label to a lambda that calls create only when tapped, using
        // the scope, creating flag and nav given at construction.
        GrowthEmpty(
            icon = Icon.navForms,
            title = "Create your first form",
            message = "Add headings and input fields, then share a link or embed it on your site.",
            cta = "+ Form" to { create(scope, creating, nav) },
        )
    }
}
