/*
 * Turns an item-to-key function into an index-based one that returns a non-null key.
 */
package cc.tellania.utility

class HomeItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
