/*
 * Turns a parsed link's path segments into the matching screen of the contracts area, or null when
 * nothing matches. screen picks a branch by the first segment and hands contract and template
 * paths to private helpers. The helpers match on segment count and fixed keywords. Within each
 * when, the first true branch wins, so keyword branches must stay ahead of the branches that read
 * a segment as an id.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

object ContractsFeature : Feature() {
    override val id = "contracts"

    override fun screen(href: Href): Screen? {
        val parts = href.parts
        return when {
            parts.firstOrNull() == "contracts" -> contracts(parts)
            // The token is the second segment, and any extra segment gives null.
            parts.firstOrNull() == "sign" && parts.size == 2 ->
                Screen { SigningScreen(token = parts[1]) }

            parts.firstOrNull() == "purchase-orders" && parts.size == 2 ->
                Screen { PurchaseOrderScreen(id = parts[1]) }

            parts.firstOrNull() == "templates" -> templates(parts)
            else -> null
        }
    }

    private fun contracts(parts: List<String>): Screen? = when {
        parts.size == 1 -> Screen { ContractsHome() }
        parts.size == 2 && parts[1] == "new" -> Screen { NewContractHub() }
        // Excluding "received" makes /contracts/received return null instead of a detail screen
        // with id "received". "new" never reaches here because the line above matches it first.
        parts.size == 2 && parts[1] != "received" -> Screen { ContractDetailScreen(id = parts[1]) }
        // This is tested before the received branch, so /contracts/received/prepare opens
        // PrepareScreen with id "received".
        parts.size == 3 && parts[2] == "prepare" -> Screen { PrepareScreen(id = parts[1]) }
        parts.size == 3 && parts[1] == "received" -> Screen { ReceivedContractScreen(id = parts[2]) }
        else -> null
    }

    private fun templates(parts: List<String>): Screen? = when {
        parts.size == 1 -> Screen { TemplatesScreen() }
        parts.size == 2 && parts[1] == "new" -> Screen { NewTemplateScreen() }
        parts.size == 2 && parts[1] == "builder" -> Screen { TemplateBuilderBrowseScreen() }
        parts.size == 4 && parts[1] == "builder" && parts[2] == "fill" ->
            Screen { TemplateBuilderFillScreen(id = parts[3]) }
        parts.size == 3 && parts[1] == "messaging" && parts[2] == "new" ->
            Screen { NewMessagingTemplateScreen() }
        parts.size == 4 && parts[1] == "messaging" && parts[3] == "edit" ->
            Screen { MessagingTemplateEditorScreen(id = parts[2]) }
        parts.size == 3 && parts[1] == "components" ->
            Screen { ComponentDetailScreen(id = parts[2]) }
        // "new" and "builder" already matched above, so only "messaging" and "components" are
        // actually filtered here; /templates/messaging gives null.
        parts.size == 2 && parts[1] !in setOf("new", "builder", "messaging", "components") ->
            Screen { TemplateDetailScreen(id = parts[1]) }
        // /templates/abc/edit gives TemplateEditScreen("abc"), while /templates/messaging/edit
        // falls through to null.
        parts.size == 3 && parts[2] == "edit" && parts[1] !in setOf("builder", "messaging", "components") ->
            Screen { TemplateEditScreen(id = parts[1]) }
        // /templates/:id/use  (distinct from the builder's /templates/builder/fill/:id)
        parts.size == 3 && parts[2] == "use" && parts[1] !in setOf("builder", "messaging", "components") ->
            Screen { TemplateUseScreen(id = parts[1]) }
        else -> null
    }
}
