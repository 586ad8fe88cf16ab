/*
 * Runs loadPlans unchanged, so exceptions propagate here too, unlike handlePaymentComplete.
 */
package com.github.kr328.clash

suspend fun ShopActivity.loadPlansOnRetry() {
    loadPlans()
}
