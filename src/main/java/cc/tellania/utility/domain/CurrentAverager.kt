/*
 * Keeps a running sum of the samples inside a time window and returns their mean after each add.
 */
package cc.tellania.utility.domain

/** 按时间窗口计算滑动平均值。 */
class CurrentAverager(private val windowMillis: Long = 5_000L) {
    init { require(windowMillis > 0) { "windowMillis must be positive" } }

    private data class Sample(val value: Double, val observedAtMillis: Long)

    private val samples = ArrayDeque<Sample>()
    private var sum = 0.0

    fun add(value: Double, observedAtMillis: Long): Double {
        samples.addLast(Sample(value, observedAtMillis))
        sum += value
        // Eviction checks only the front, so timestamps must be added in nondecreasing order; with
        // a 5000 ms window, an add at 6000 drops a sample from 999 but keeps one from 1000.
        while (samples.isNotEmpty() && observedAtMillis - samples.first().observedAtMillis > windowMillis) {
            sum -= samples.removeFirst().value
        }
        // The new sample is never evicted because its age is 0, so the size is at least 1 and the
        // division is safe.
        return sum / samples.size
    }
}
