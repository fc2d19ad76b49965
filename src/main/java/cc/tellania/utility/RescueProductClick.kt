package cc.tellania.utility

import androidx.compose.runtime.MutableState

/**
 * Click handler that marks one product as the rescue target; the firmware page then lists its
 * releases.
 */
class RescueProductClick(
    private val product: String,
    private val rescueProductState: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        rescueProductState.value = product
    }
}
