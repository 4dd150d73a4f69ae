/*
 * Click handler that reads "source_doc_id" each time it is invoked and opens "/docs/<id>", so "a1"
 * gives "/docs/a1"; a null id opens nothing.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

import kotlinx.serialization.json.JsonElement

internal class ContractsDocsClick(
    private val element: JsonElement,
    private val open: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val id = J(element)["source_doc_id"].text
        if (id != null) open("/docs/$id")
    }
}
