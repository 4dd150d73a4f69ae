/*
 * Enumerates four chart styles: line, area, bar and stacked bar.
 */
package company.thetool.everything.features.insights

enum class ChartKind { Line, Area, Bar, StackedBar }
