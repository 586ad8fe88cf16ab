/*
 * Polls the server for an order's status until the status means success or 200 attempts run out.
 * Any failed request or missing "data" yields -1, so a failed check just waits for the next round.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.Updater
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun checkOrderStatus(authData: String, tradeNo: String): Int = withContext(Dispatchers.IO) {
    runCatching {
        Updater.get("${Updater.API_ROOT}/user/order/check?trade_no=$tradeNo", authData).optInt("data", -1)
    }.getOrDefault(-1)
}

// Checks the order every 5 seconds, at most 200 times
internal suspend fun ShopActivity.pollPayment(authData: String, tradeNo: String) {
    for (i in 0 until 200) {
        delay(5000)
        // Only status 3 ends the loop with the success toast and a completion callback.
        if (checkOrderStatus(authData, tradeNo) == 3) {
            Analytics.event("商城", "支付成功")
            showToast(getString(R.string.shop_pay_success), true)
            onPaymentComplete(authData)
            return
        }
    }
    // Reached after about 1000 seconds (200 × 5 s) without success, and nothing is shown to the
    // user.
    Analytics.event("商城", "支付超时")
}
