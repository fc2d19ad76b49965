package cc.tellania.utility.dfu

object DfuStateTransitions {
    fun waitingForDfu() = DfuState(
        phase = "等待设备进入 DFU",
        progress = 40,
        running = true,
    )

    /**
     * Keeps every other field of the current state, such as progress and phase; only running,
     * complete and error change.
     */
    fun failed(current: DfuState, message: String) =
        current.copy(running = false, complete = false, error = message)
}
