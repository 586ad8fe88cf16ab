package com.github.kr328.clash

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.Analytics
import kotlinx.coroutines.launch

// Click handlers of the shop screen; kind selects which one runs.
internal class ShopActivityClickListener(
    private val activity: com.github.kr328.clash.ShopActivity,
    private val kind: Int
) : View.OnClickListener {
    /**
     * kind is fixed at construction, so each instance always runs the same branch; any value other
     * than 0 to 4 falls to the account refresh.
     */
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                activity.showAccountMenu(false)
            }
            1 -> {
                activity.finish()
            }
            2 -> {
                activity.lifecycleScope.launch { activity.fetchTodaySubscription() }
            }
            3 -> {
                activity.openUpgradeModal("横幅")
            }
            4 -> {
                Analytics.event("商城", "打开Ai", null)
                // The hint flag goes to the application-wide shop_state file, the same one the
                // logout handler writes has_plan to.
                val prefs = activity.applicationContext
                    .getSharedPreferences("shop_state", android.app.Activity.MODE_PRIVATE)
                prefs.edit().putBoolean("ai_nav_hint_dismissed", true).apply()
                // REORDER_TO_FRONT brings an existing AiActivity forward instead of stacking a
                // second copy.
                activity.startActivity(
                    Intent(activity, AiActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                )
            }
            else -> {
                // A missing or empty auth_data counts as logged out, and then the click does
                // nothing.
                val token = activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
                    .getString("auth_data", null)?.takeIf { it.isNotEmpty() }
                if (token != null) {
                    activity.lifecycleScope.launch { activity.refreshAccount(token) }
                }
            }
        }
    }
}
