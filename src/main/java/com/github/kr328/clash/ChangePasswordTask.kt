/*
 * Changes the account password on an IO thread, then logs the user out locally before sending them
 * to the login screen. After the request returns, it dismisses the dialog, deletes the saved
 * account profile, removes the stored auth keys, clears the plan flag in both preferences and
 * ShopState, and resets the analytics user. The login activity is launched through the activity's
 * launcher only after all of that. An exception from any step lands in the catch, which shows the
 * message as an error toast.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import com.github.kr328.clash.util.AccountProfileHelper
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.ShopState
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 修改密码 Task
 */
class ChangePasswordTask(
    private val dialog: AlertDialog,
    private val activity: ShopActivity,
    private val authData: String,
    private val oldPassword: String,
    private val newPassword: String,
) {
    suspend fun run() {
        try {
            withContext(Dispatchers.IO) {
                V2BoardApi.changePassword(authData, oldPassword, newPassword)
            }
            // The dialog is dismissed only after the request returns without throwing, so a failed
            // change keeps it open for another try.
            dialog.dismiss()

            Analytics.event("账号", "修改密码", null)

            activity.showToast(activity.getString(R.string.account_change_password_success), false)

            // 清除账号信息，跳转到登录页
            AccountProfileHelper.deleteAccountProfile(activity)

            // These keys are removed so the stored login state no longer holds the old session.
            val authPrefs = activity.getSharedPreferences("v2board_auth", MODE_PRIVATE)
            authPrefs.edit {
                remove("auth_data")
                remove("email")
                remove("subscribe_token")
            }

            val statePrefs = activity.applicationContext.getSharedPreferences("shop_state", MODE_PRIVATE)
            statePrefs.edit { putBoolean("has_plan", false) }
            // The preference write persists the flag, while the in-memory ShopState flag is set on
            // the main looper.
            Handler(Looper.getMainLooper()).post { ShopState.hasPlan = false }

            Analytics.currentUid = null
            Analytics.tracker?.setUserId(null)

            activity.authLauncher.launch(Intent(activity, AuthActivity::class.java))
        } catch (e: Exception) {
            // Both buttons are re-enabled so the user can submit again.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = true
            activity.showErrorToast(e.message ?: "Error", true)
        }
    }
}
