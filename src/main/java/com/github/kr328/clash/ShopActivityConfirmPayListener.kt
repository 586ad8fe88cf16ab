/*
 * Pay button in the order-confirm dialog. It sets the confirmed flag shared with
 * ShopActivityConfirmDismissListener, closes the dialog, shows a processing toast and starts
 * checkout with the chosen method.
 */
package com.github.kr328.clash

import android.view.View
import com.github.kr328.clash.util.Analytics
import com.github.metacubex.clash.alpha.R
import kotlin.jvm.internal.Ref

/**
 * 确认支付 (带取消标志): 标记 confirmed=true → dismiss → 走支付.
 */
internal class ShopActivityConfirmPayListener(
    private val confirmed: Ref.BooleanRef,
    private val dialog: android.app.AlertDialog,
    private val activity: ShopActivity,
    private val authData: String,
    private val tradeNo: String,
    private val methodId: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The flag must be set before dismiss() so the dismiss listener sees it and does not
        // cancel the order being paid.
        confirmed.element = true
        dialog.dismiss()
        Analytics.event("商城", "确认并支付", null)
        activity.showToast(activity.getString(R.string.shop_processing), false)
        activity.doCheckout(authData, tradeNo, methodId)
    }
}
