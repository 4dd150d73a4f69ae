package company.thetool.everything.features.media

object MediaScreenGridItemsLambda : (Any?) -> Nothing? {
    /**
     * Returns null for every input; the Nothing? type allows no other value.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
