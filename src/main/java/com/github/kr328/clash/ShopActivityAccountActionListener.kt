/*
 * Click handler for the shop's account quick-action buttons, choosing by classId: 0 copies the
 * subscription value, 1 copies the account email, and any other id buys a traffic reset package.
 * The two-argument constructor passes classId 2, so it always takes the reset branch.
 */
package com.github.kr328.clash

import android.view.View
import com.github.kr328.clash.util.Analytics
import com.github.metacubex.clash.alpha.R

/**
 * 快捷操作按钮:
 *   0 复制订阅 / 1 复制邮箱 / 其他 重置流量
 */
internal class ShopActivityAccountActionListener(
    private val activity: ShopActivity,
    private val value: String?,
    private val classId: Int,
) : View.OnClickListener {
    constructor(activity: ShopActivity, value: String?) : this(activity, value, 2)
    override fun onClick(v: View?) {
        when (classId) {
            0 -> {
                // 一键复制订阅
                activity.copyToClipboard("subscribe", value)
                Analytics.event("商城", "复制订阅", null)
                activity.showToast(activity.getString(R.string.shop_url_copied), false)
            }
            1 -> {
                // 复制账号邮箱
                activity.copyToClipboard("email", value)
                activity.showToast(activity.getString(R.string.shop_account_email_copied), false)
            }
            else -> {
                // 重置流量
                if (value != null) {
                    Analytics.event("商城", "重置流量", null)
                    // The account dialog is closed before the purchase starts. A null value skips
                    // the event, the dismiss and the purchase.
                    activity.accountDialog?.dismiss()
                    activity.buyResetPackage(value)
                }
            }
        }
    }
}
