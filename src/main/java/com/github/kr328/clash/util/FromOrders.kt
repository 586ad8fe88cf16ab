package com.github.kr328.clash.util

/**
 * Credit is what the latest completed order paid (cash and balance); the orders cool while one is
 * pending or processing.
 */
fun fromOrders(orders: List<V2BoardApi.Order>): ShopPremium.UpgradeInfo {
    // Sorting first makes lastOrNull take the completed order that sorts last. With no completed
    // order, credit is 0. For example, total 1000 plus balance 500 gives credit 1500.
    val latestCompleted = orders.sortedWith(CreatedAtComparator()).lastOrNull { it.status == 3 }
    val credit = latestCompleted?.let { it.totalAmount + it.balanceAmount } ?: 0
    return ShopPremium.UpgradeInfo(credit, orders.any { it.status == 0 || it.status == 1 })
}
