/*
 * Submits payment for an order and branches on the trimmed response data. Empty data means the
 * payment completed with no redirect. Any other data is normalized as a payment URL and opened
 * either in a USDT cashier or through the activity. After a redirect, the activity's polling job
 * is replaced so it watches this trade number. Exceptions record a failure event and show an error
 * toast.
 */
package com.github.kr328.clash

import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.PaymentLauncher
import com.github.kr328.clash.util.Updater
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 支付 Task
 */
class CheckoutTask(
    private val activity: ShopActivity,
    private val authData: String,
    private val tradeNo: String,
    private val method: Int,
) {
    suspend fun run() {
        try {
            val result = withContext(Dispatchers.IO) {
                Updater.checkout(method, authData, tradeNo)
            }
            val data = result.data.trim()
            // A response of "  " trims to "" and is treated as already paid.
            if (data.isEmpty()) {
                Analytics.event("商城", "支付成功", null)
                activity.showToast(activity.getString(R.string.shop_pay_success), true)
                activity.onPaymentComplete(authData)
            } else {
                val normalizedUrl = PaymentLauncher.normalizePayUrl(data)
                // The USDT regex is matched anywhere in the normalized URL.
                if (PaymentLauncher.USDT.containsMatchIn(normalizedUrl)) {
                    val opened = PaymentLauncher.openUsdtCashier(activity, normalizedUrl)
                    if (!opened) {
                        Analytics.event("商城", "支付失败", "usdt_unavailable")
                        activity.showErrorToast(activity.getString(R.string.usdt_unavailable), false)
                        // The cancel runs in the activity's lifecycleScope, so this method returns
                        // at once and no polling starts.
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            activity.cancelPendingOrder(authData, tradeNo)
                        }
                        return
                    }
                } else {
                    activity.openPaymentUrl(normalizedUrl)
                }
                activity.showToast(activity.getString(R.string.shop_pay_redirected), true)
                // Any earlier poll job is cancelled before the new one is stored, so at most one
                // job assigned here stays active.
                activity.pollJob?.cancel()
                activity.pollJob = activity.lifecycleScope.launch { activity.startPolling(authData, tradeNo) }
            }
        } catch (e: Exception) {
            Analytics.event("商城", "支付失败", e.message ?: "Error")
            activity.showErrorToast(e.message ?: "Error", false)
        }
    }
}
