/*
 * Maps any item to null, so every item reports no content type.
 */
package cc.tellania.utility

object ReleaseItemsNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
