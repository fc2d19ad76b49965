/*
 * Looks up items[i] and returns the key function's result for it.
 */
package cc.tellania.utility

class ProductItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
