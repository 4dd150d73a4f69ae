/*
 * Holds four composable lambdas for the agent chat screen as fields of one singleton, each built
 * by composableLambdaInstance from a block object with a fixed integer key and tracked set to
 * false, then cast to a plain function type, so every caller shares one instance.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Cached composable lambdas for the agent chat screen, created once and reused. */
internal object `ComposableSingletons$AgentChatScreenKt` {
    /**
     * The LazyItemScope parameter matches the receiver of lazy list item content, followed by the
     * Composer and an Int of flags.
     */
    internal val lambda_1: Function3<LazyItemScope, Composer?, Int, Unit> =
        composableLambdaInstance(
            key = -1415449038,
            tracked = false,
            block = `ComposableSingletons$AgentChatScreenKt$1`,
        ) as Function3<LazyItemScope, Composer?, Int, Unit>

    /**
     * Like lambda_3 and lambda_4, this takes only the Composer and Int flags, with no receiver
     * scope.
     */
    internal val lambda_2: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(
            key = -391618729,
            tracked = false,
            block = `ComposableSingletons$AgentChatScreenKt$2`,
        ) as Function2<Composer?, Int, Unit>

    internal val lambda_3: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(
            key = -339522968,
            tracked = false,
            block = `ComposableSingletons$AgentChatScreenKt$3`,
        ) as Function2<Composer?, Int, Unit>

    internal val lambda_4: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(
            key = 477517775,
            tracked = false,
            block = `ComposableSingletons$AgentChatScreenKt$4`,
        ) as Function2<Composer?, Int, Unit>
}
