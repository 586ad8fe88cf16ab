/*
 * Creates an order for the chosen plan period, then either asks the user to confirm it or starts
 * checkout. The trade number and order detail are fetched on the IO dispatcher. The expected
 * payable amount is then worked out locally from the coupon and wallet balance. A plan change, or
 * a server total that differs from this amount, opens the confirm dialog.
 */
package com.github.kr328.clash

import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun handlePay(activity: ShopActivity, period: ShopActivity.PlanPeriod, coupon: V2BoardApi.Coupon?, plan: ShopActivity.Plan, authData: String, methodId: Int, couponCode: String?) {
    try {
        val tradeNo = withContext(Dispatchers.IO) {
            TradeNoTask(activity, authData, plan, period, couponCode).run()
        }
        val orderDetail = withContext(Dispatchers.IO) {
            OrderDetailTask(authData, tradeNo).run()
        }
        val balance = activity.userInfo?.balance ?: 0
        val cents = period.cents
        // Type 1 subtracts a fixed amount and type 2 a percentage, both capped at the price; for
        // example, 5600 cents with 20% off and a balance of 1000 gives 5600 - 1120 - 1000 = 3480.
        val discount = if (coupon != null) {
            when (coupon.type) {
                1 -> coupon.value.coerceAtMost(cents)
                2 -> (cents * coupon.value / 100).coerceAtMost(cents)
                else -> 0
            }
        } else 0
        val afterDiscount = (cents - discount).coerceAtLeast(0)
        val walletDeduct = balance.coerceAtMost(afterDiscount)
        val payable = (afterDiscount - walletDeduct).coerceAtLeast(0)
        // 换套餐或服务端金额与本地计算不一致时，先让用户确认
        val needsConfirm = orderDetail != null && (activity.isChangingPlan(plan) || orderDetail.totalAmount != payable)
        // A null order detail skips confirmation and goes straight to checkout.
        if (orderDetail != null && needsConfirm) {
            activity.showConfirmDialog(
                authData = authData,
                tradeNo = tradeNo,
                detail = orderDetail,
                methodId = methodId,
            )
            return
        }
        activity.showToast(activity.getString(R.string.shop_processing), false)
        // Checkout is launched without being awaited, so its failures are not handled by the catch
        // below.
        activity.lifecycleScope.launch {
            CheckoutTask(activity, authData, tradeNo, methodId).run()
        }
    } catch (e: Exception) {
        Analytics.event("商城", "下单失败", e.message ?: "Error")
        activity.showErrorToast(e.message ?: "Error", false)
    }
}
