package company.thetool.everything.features.contracts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is held once in this object, so every use passes the same instance to its matching
 * picker lambda.
 */
object ContractsPickerItems {
    internal val firstSpacer: @Composable (LazyItemScope.() -> Unit) = { FirstPickerSpacer.invoke(this) }
    internal val loadingSkeleton: @Composable (LazyItemScope.() -> Unit) = { PickerLoadingSkeleton.invoke(this) }
    internal val secondSpacer: @Composable (LazyItemScope.() -> Unit) = { SecondPickerSpacer.invoke(this) }
}
