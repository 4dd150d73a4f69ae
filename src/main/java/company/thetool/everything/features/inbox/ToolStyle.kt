/*
 * Three named styles, Plain, Soft and Ink, with no data or behaviour.
 */
package company.thetool.everything.features.inbox

enum class ToolStyle { Plain, Soft, Ink }
