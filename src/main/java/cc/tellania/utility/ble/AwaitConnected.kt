/*
 * Suspends until the deferred connection result is completed, then returns it.
 */
package cc.tellania.utility.ble

import kotlinx.coroutines.CompletableDeferred

suspend fun CompletableDeferred<Boolean>.awaitConnected(): Boolean = await()
