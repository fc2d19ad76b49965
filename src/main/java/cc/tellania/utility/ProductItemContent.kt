/*
 * Renders the list item at index i as an ActionButton labelled with that string.
 */
package cc.tellania.utility

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ProductItemContent(
    private val items: List<Any?>,
    private val rescueProductState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An item that is not a String throws ClassCastException here.
        val product = items[i] as String
        // Keyed on product, so recomposition reuses the same handler until the product changes.
        val onClick = remember(product) { RescueProductClick(product, rescueProductState) }
        ActionButton(product, onClick = onClick)
    }
}
