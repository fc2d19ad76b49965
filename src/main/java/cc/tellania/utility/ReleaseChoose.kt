package cc.tellania.utility

import androidx.compose.runtime.MutableState

import cc.tellania.utility.domain.FirmwareRelease

/**
 * Only marks the release as chosen; the firmware page asks for confirmation before installing it.
 */
class ReleaseChoose(
    private val release: FirmwareRelease,
    private val chosenState: MutableState<FirmwareRelease?>,
) : Function0<Unit> {
    override fun invoke() {
        chosenState.value = release
    }
}
