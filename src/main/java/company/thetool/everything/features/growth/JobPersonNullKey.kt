/*
 * Key function that maps every item to null, whatever its value.
 */
package company.thetool.everything.features.growth

internal object JobPersonNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
