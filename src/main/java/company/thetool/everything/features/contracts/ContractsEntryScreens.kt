package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable

object ContractsEntryScreens {
    internal val home: @Composable (() -> Unit) = { ContractsHome() }
    /**
     * The same upload screen serves contracts and templates; only the CUploadMode argument differs
     * from templateUpload.
     */
    internal val contractUpload: @Composable (() -> Unit) = { ContractUploadScreen(CUploadMode.Contract) }
    internal val templates: @Composable (() -> Unit) = { TemplatesScreen() }
    internal val templateUpload: @Composable (() -> Unit) = { ContractUploadScreen(CUploadMode.Template) }
    internal val templateBuilder: @Composable (() -> Unit) = { TemplateBuilderScreen() }
    internal val newMessagingTemplate: @Composable (() -> Unit) = { MessagingTemplateEditorScreen(null) }
}
