/*
 * Describes one serializable layout element with position, size, style, optional text, image URL
 * and nested children, plus a factory that builds elements preset for each type. The factory first
 * builds a base element with a random lowercase UUID and the constructor defaults (560 wide, 40
 * high). It then copies that base with overrides for the given type. A shape calls the factory
 * again to get one nested text child.
 */
package company.thetool.everything.features.contracts

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class TBElement(
    val id: String,
    val type: String, // text, heading, image, divider, spacer, signature, shape
    val order: Double = 0.0,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val width: Double = 560.0,
    val height: Double = 40.0,
    val style: TBStyle = TBStyle(),
    // Text elements
    val textContent: String? = null,
    val textStyle: TBTextStyle? = null,
    // Image elements
    val imageUrl: String? = null,
    // Shape: list of children containing nested elements
    val children: List<TBElement>? = null,
    val locked: Boolean? = false,
    val visible: Boolean? = true,
    val zIndex: Double? = 0.0,
) {
    /**
     * Heading counts as text here because the factory gives both types text content and a text
     * style.
     */
    val isText: Boolean get() = type == "text" || type == "heading"

    companion object {
        /**
         * Make a new element of the given type with a fresh lowercase UUID and type-specific defaults.
         */
        fun make(type: String, order: Double): TBElement {
            // Every branch starts from this base, so the new id and the caller's order stay in
            // every result. Only the fields a type changes are overridden.
            val base = TBElement(
                id = UUID.randomUUID().toString().lowercase(),
                type = type,
                order = order,
            )
            // An unrecognized type string falls through to the plain base, with no text, image or
            // children. The shape's child is 528 wide, which equals the default 560 minus the
            // shape's padding of 16 on each side.
            return when (type) {
                "text" -> base.copy(
                    textContent = "",
                    textStyle = TBTextStyle(),
                )
                "heading" -> base.copy(
                    height = 50.0,
                    textContent = "",
                    textStyle = TBTextStyle(fontSize = 28.0, fontWeight = 700.0, color = "#1a1a1a"),
                )
                "image" -> base.copy(
                    height = 200.0,
                    imageUrl = "",
                    style = TBStyle(backgroundColor = "#f9fafb", borderRadius = 8.0),
                )
                "divider" -> base.copy(
                    height = 2.0,
                    style = TBStyle(backgroundColor = "#e5e7eb", padding = 0.0),
                )
                "spacer" -> base.copy(
                    height = 40.0,
                    style = TBStyle(padding = 0.0),
                )
                "signature" -> base.copy(
                    height = 80.0,
                    width = 280.0,
                    style = TBStyle(borderColor = "#6366f1", borderWidth = 2.0, borderRadius = 8.0),
                )
                "shape" -> base.copy(
                    height = 80.0,
                    style = TBStyle(
                        backgroundColor = "#f3f4f6",
                        borderColor = "#e5e7eb",
                        borderWidth = 1.0,
                        borderRadius = 12.0,
                        padding = 16.0,
                    ),
                    children = listOf(make("text", 0.0).copy(width = 528.0)),
                )
                else -> base
            }
        }
    }
}
