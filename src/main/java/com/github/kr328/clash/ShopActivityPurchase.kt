/*
 * Loads the payment methods off the main thread, then opens the purchase dialog, or shows a toast
 * when there are none.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.Updater
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ShopActivity.startPurchaseFlow(authData: String, plan: ShopActivity.Plan, periodField: String) {
    try {
        val methods = withContext(Dispatchers.IO) { Updater.getPaymentMethods(authData) }
        if (methods.isEmpty()) {
            showToast(getString(R.string.shop_no_payment_methods), true)
            return
        }
        showPurchaseDialog(authData, plan, periodField, methods)
    } catch (e: Exception) {
        showErrorToast(e.message ?: "Error", false)
    }
}
