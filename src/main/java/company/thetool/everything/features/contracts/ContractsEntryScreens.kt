package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable

object `ComposableSingletons$EntryKt` {
    internal val lambda_1: @Composable (() -> Unit) = { ContractsHome() }
    /**
     * The same upload screen serves contracts and templates; only the CUploadMode argument differs
     * from lambda_4.
     */
    internal val lambda_2: @Composable (() -> Unit) = { ContractUploadScreen(CUploadMode.Contract) }
    internal val lambda_3: @Composable (() -> Unit) = { TemplatesScreen() }
    internal val lambda_4: @Composable (() -> Unit) = { ContractUploadScreen(CUploadMode.Template) }
    internal val lambda_5: @Composable (() -> Unit) = { TemplateBuilderScreen() }
    internal val lambda_6: @Composable (() -> Unit) = { MessagingTemplateEditorScreen(null) }
}
