package cc.tellania.utility

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows each emitted message in the snackbar. */
class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * Suspends until each snackbar is dismissed, so messages show one at a time.
     */
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
