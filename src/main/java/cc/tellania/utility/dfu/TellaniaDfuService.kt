/*
 * Runs Nordic firmware updates as a DfuBaseService; its notification targets MainActivity.
 */
package cc.tellania.utility.dfu

import android.app.Activity
import cc.tellania.utility.MainActivity
import no.nordicsemi.android.dfu.DfuBaseService

class TellaniaDfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity?> = MainActivity::class.java
}
