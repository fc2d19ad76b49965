/*
 * Turns an item-to-content-type function into an index-based one by looking up each index in
 * items.
 */
package cc.tellania.utility

class HomeItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
