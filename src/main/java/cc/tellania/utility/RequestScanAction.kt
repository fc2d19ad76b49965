/*
 * Wraps requestScan as a no-argument callback. It captures the application, the permission list,
 * the context and the two flags that requestScan updates.
 */
package cc.tellania.utility

import android.content.Context
import androidx.compose.runtime.MutableState

class RequestScanAction(
    private val app: TellaniaApplication,
    private val permissions: Array<String>,
    private val context: Context,
    private val denied: MutableState<Boolean>,
    private val explainPermission: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every call forwards the same captured values, so updates always land in the same holders.
     */
    override fun invoke() {
        requestScan(
            app = app,
            permissions = permissions,
            context = context,
            denied = denied,
            explainPermission = explainPermission,
        )
    }
}
