/*
 * Copies the progress of each collected back event into a Compose float state, which readers then
 * observe.
 */
package cc.tellania.utility

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

class BackProgressCollector(
    private val backProgress: MutableFloatState,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Each emission overwrites the previous value, so the state holds only the latest
        // progress, from 0 to 1.
        backProgress.floatValue = value.progress
    }
}
