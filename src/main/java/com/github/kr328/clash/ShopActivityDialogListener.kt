/*
 * Handles dialog button clicks for the shop screen and ignores which dialog and button fired. Kind
 * 0 logs an upgrade event and scrolls the content back to the top. Every other kind performs a
 * full logout.
 */
package com.github.kr328.clash

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.ClearCookiesRunnable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Dialog button handlers of the shop screen; kind selects which one runs.
internal class ShopActivityDialogListener(
    private val activity: ShopActivity,
    private val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                Analytics.event("商城", "流量耗尽-升级", null)
                val scroll = activity.binding.contentScroll
                // Scrolling by the negated current offsets lands on 0,0; for example, at scrollY
                // 800 it scrolls by -800.
                scroll.smoothScrollBy(-scroll.scrollX, -scroll.scrollY)
            }
            else -> {
                // Removing the stored auth string makes later token checks on this screen treat
                // the user as logged out.
                activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).edit()
                    .remove("auth_data").remove("email").remove("subscribe_token").apply()
                activity.applicationContext.getSharedPreferences("shop_state",
                    Context.MODE_PRIVATE
                ).edit().putBoolean("has_plan", false).apply()
                Handler(Looper.getMainLooper()).post(ClearCookiesRunnable(0))
                // The analytics identity is cleared before the logout event, so that event is not
                // tied to the old user id.
                Analytics.currentUid = null
                Analytics.tracker?.setUserId(null)
                Analytics.event("账号", "退出登录", null)
                // Profile cleanup runs on the IO dispatcher, off the main thread that delivers
                // this click.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    activity.clearProfilesAfterLogout()
                }
                activity.finish()
            }
        }
    }
}
