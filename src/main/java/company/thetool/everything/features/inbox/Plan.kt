/*
 * Pairs an Int-keyed map of Int pairs with one overall height.
 */
package company.thetool.everything.features.inbox

private data class Plan(val frames: Map<Int, Pair<Int, Int>>, val height: Int)
