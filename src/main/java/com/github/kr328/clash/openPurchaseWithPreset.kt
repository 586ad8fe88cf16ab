/*
 * Loads payment methods off the main thread, then opens the purchase dialog for the plan and
 * coupon.
 */
package com.github.kr328.clash

import com.github.metacubex.clash.alpha.R

import com.github.kr328.clash.util.Updater

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShopActivity.openPurchaseWithPreset(authData: String, plan: ShopActivity.Plan, coupon: String) {
    try {
        val methods = withContext(Dispatchers.IO) { Updater.getPaymentMethods(authData) }
        // An empty list stops here with a toast, so no dialog opens.
        if (methods.isEmpty()) {
            showToast(getString(R.string.shop_no_payment_methods), true)
            return
        }
        showPurchaseDialog(authData, plan, "year_price", methods, coupon)
    } catch (e: Exception) {
        showErrorToast(e.message ?: "Error", false)
    }
}
