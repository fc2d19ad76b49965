/*
 * Wraps private shared preferences to hold the privacy-consent marker and the time of the last BLE
 * permission prompt. The timing decision itself is left to PermissionPromptPolicy.
 */
package cc.tellania.utility.data

import android.content.Context
import androidx.core.content.edit

class PreferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences("tellania_preferences", Context.MODE_PRIVATE)

    var privacyPolicyAgreed: Boolean
        get() = preferences.getString("privacy_policy_version", null) == PRIVACY_POLICY_VERSION
        set(value) = preferences.edit {
            if (value) putString("privacy_policy_version", PRIVACY_POLICY_VERSION)
            else remove("privacy_policy_version")
        }

    fun canRequestBlePermissions(nowMillis: Long = System.currentTimeMillis()): Boolean =
        PermissionPromptPolicy.canPrompt(
            lastPromptAtMillis = preferences.getLong(BLE_PERMISSION_LAST_PROMPT_AT, 0L),
            nowMillis = nowMillis
        )

    fun recordBlePermissionRequest(nowMillis: Long = System.currentTimeMillis()) =
        preferences.edit { putLong(BLE_PERMISSION_LAST_PROMPT_AT, nowMillis) }

    fun clearBlePermissionRequestCooldown() =
        preferences.edit { remove(BLE_PERMISSION_LAST_PROMPT_AT) }

    private companion object {
        const val PRIVACY_POLICY_VERSION = "2026-07-22"
        const val BLE_PERMISSION_LAST_PROMPT_AT = "ble_permission_last_prompt_at"
    }
}
