/*
 * Enum with three values: None, Adding and Added.
 */
package company.thetool.everything.features.growth

enum class ProspectAddState { None, Adding, Added }
