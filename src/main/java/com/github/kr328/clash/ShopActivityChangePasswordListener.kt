/*
 * Save-button handler for the change-password dialog. It reads the three fields and stops with an
 * error toast if the old or new password is empty or the confirmation differs. Otherwise it hands
 * the dialog, the stored auth token and both passwords to ShopActivity.doChangePassword, and
 * leaves the dialog open.
 */
package com.github.kr328.clash

import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.github.metacubex.clash.alpha.R

/**
 * 改密 dialog 保存按钮: 校验旧密码非空、两次新密码一致 → 提交修改.
 */
internal class ShopActivityChangePasswordListener(
    private val passwordInput: com.google.android.material.textfield.TextInputEditText,
    private val newPasswordInput: com.google.android.material.textfield.TextInputEditText,
    private val confirmInput: com.google.android.material.textfield.TextInputEditText,
    private val activity: ShopActivity,
    private val dialog: android.app.AlertDialog,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A null field becomes an empty string.
        val oldPwd = passwordInput.text?.toString() ?: ""
        val newPwd = newPasswordInput.text?.toString() ?: ""
        val confirm = confirmInput.text?.toString() ?: ""
        // The checks run in order: empty old password, then empty new password, then mismatch.
        // Each check shows its own toast and skips the rest, so at most one toast appears per tap.
        if (oldPwd.isEmpty()) {
            activity.showToast(activity.getString(R.string.auth_error_password_empty), true)
            return
        } else if (newPwd.isEmpty()) {
                activity.showToast(activity.getString(R.string.auth_error_password_empty), true)
            } else if (newPwd != confirm) {
                activity.showToast(activity.getString(R.string.auth_error_password_mismatch), true)
            } else {
                // The token is read from the v2board_auth preferences. If auth_data is missing or
                // empty, nothing is submitted and no toast is shown.
                val token =
                    activity
                        .getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
                        .getString("auth_data", null)
                        ?.takeIf { it.isNotEmpty() }
                if (token != null) {
                    // 保存中禁用双按钮
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = false
                    activity.doChangePassword(dialog, token, oldPwd, newPwd)
                }
            }
    }
}
