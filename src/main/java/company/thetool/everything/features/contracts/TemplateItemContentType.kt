/*
 * Adapts a per-item content-type function to an index lookup: invoke(i) returns
 * contentType(items[i]).
 */
package company.thetool.everything.features.contracts

import kotlin.jvm.internal.Lambda

class TemplateItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
