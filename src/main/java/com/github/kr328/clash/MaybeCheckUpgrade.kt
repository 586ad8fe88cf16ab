/*
 * Runs the upgrade check on the IO dispatcher, then applies the result only if the activity is
 * still open and the stored login still matches the auth data used.
 */
package com.github.kr328.clash

import android.content.Context
import com.github.kr328.clash.util.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun maybeCheckUpgrade(activity: ShopActivity, authData: String, onDone: () -> Any?, allPlans: List<ShopActivity.Plan>) {
    val upgradeInfo = withContext(Dispatchers.IO) {
        fetchUpgradeInfo(authData, allPlans)
    }

    // token 已变化（如查询期间退出了登录）时丢弃旧结果
    activity.upgradeChecking = false
    if (!activity.isFinishing) {
        val newAuth = activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
            .getString("auth_data", null)?.takeIf { it.isNotEmpty() }
        // A stale result is dropped, and onDone is not called in that case.
        if (newAuth == authData) {
            // A failed check gives null, which turns upgrade mode off and sets credit to 0.
            val newMode = upgradeInfo?.first == true
            val prevMode = activity.upgradeMode
            activity.upgradeMode = newMode
            activity.upgradeCredit = upgradeInfo?.second ?: 0
            activity.upgradeCoupon = upgradeInfo?.third
            if (newMode) {
                Analytics.event("商城", "升级精品-展示", null)
            }
            if (newMode != prevMode) activity.renderContent(activity.plans)
            onDone()
        }
    }
}
