/*
 * Orders advertisements strongest signal first, e.g. -40 before -70.
 */
package cc.tellania.utility.ble

import cc.tellania.utility.domain.Advertisement

class RssiDescending : Comparator<Advertisement> {
    override fun compare(left: Advertisement, right: Advertisement): Int = right.rssi.compareTo(left.rssi)
}
