package company.thetool.everything.features.contracts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is held once in this object, so every use passes the same instance to its matching
 * ComposableSingletonsContractsPickers object.
 */
object `ComposableSingletons$ContractsPickersKt` {
    internal val lambda_1: @Composable (LazyItemScope.() -> Unit) = { ContractsPickersLambda1.invoke(this) }
    internal val lambda_2: @Composable (LazyItemScope.() -> Unit) = { ContractsPickersLambda2.invoke(this) }
    internal val lambda_3: @Composable (LazyItemScope.() -> Unit) = { ContractsPickersLambda3.invoke(this) }
}
