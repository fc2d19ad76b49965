/*
 * Looks up items[i] and returns whatever contentType gives for it.
 */
package cc.tellania.utility

class ReleaseItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
