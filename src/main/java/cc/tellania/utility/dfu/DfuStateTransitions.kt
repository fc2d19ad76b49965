package cc.tellania.utility.dfu

object DfuStateTransitions {
    fun waitingForDfu() = DfuState(
        message = "等待设备进入 DFU",
        progress = 40,
        inProgress = true,
    )

    /**
     * Keeps every other field of the current state, such as progress and message; only inProgress,
     * completed and error change.
     */
    fun failed(current: DfuState, message: String) =
        current.copy(inProgress = false, completed = false, error = message)
}
