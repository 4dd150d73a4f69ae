package company.thetool.everything.features.search

// returns null for every item.
internal object SearchItemsDefaultKey : (Any?) -> Any? {
	/**
	 * Every input maps to null, including a null item.
	 */
	override fun invoke(item: Any?): Any? = null
}
