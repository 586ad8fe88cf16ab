/*
 * Pure pricing helpers for the premium shop that hold no UI or coroutine state. upgradePay runs
 * the plan's year_price through couponApply and then subtracts what was already paid. upgradePlans
 * keeps premium, non-trial plans that have a positive year_price, using isTrialName. The lookup
 * tables and the fallback plan JSON are fixed values, and fmtYuan formats cent amounts for
 * display.
 */
package com.github.kr328.clash.util

import com.github.kr328.clash.ShopActivity.Plan
import org.json.JSONObject

/**
 * Premium 店铺页的定价语义 + 升级决策 high-level 辅助函数。
 *
 * 纯函数仅依赖 ShopActivity 的 [Plan] 与 [org.json.JSONObject]，不持有 UI/coroutine 状态。
 */
object ShopPremium {
    /** AI 套餐月订阅挡位：key 为 plan_id，value 为价格 */
    val AI_MONTHLY: Map<Int, Int> = mapOf(
        11 to 700,
        12 to 1700,
        13 to 2800,
        14 to 8600,
    )

    /** AI 套餐一次性挡位：key 为 plan_id，value 为一次性价格 */
    val AI_ONETIME: Map<Int, Int> = mapOf(
        6 to 500,
        7 to 2000,
        8 to 5000,
        10 to 10000,
    )

    /** v2board period key → 覆盖月数 */
    val PERIOD_MONTHS: Map<String, Int> = mapOf(
        "month_price" to 1,
        "quarter_price" to 3,
        "half_year_price" to 6,
        "year_price" to 12,
        "two_year_price" to 24,
        "three_year_price" to 36,
    )

    /**
     * 判断套餐是否为订阅制（含周期价且价格 > 0）。
     * 月付/季付/半年/年/两年/三年任一 > 0 即视为订阅。
     */
    fun isSubscription(plan: Plan): Boolean {
        if (plan.periods.isEmpty()) return false
        // Keys missing from PERIOD_MONTHS never count, so a plan priced only under other keys is
        // not a subscription.
        return plan.periods.any { it.key in PERIOD_MONTHS && it.cents > 0 }
    }

    /**
     * 把 JSONObject 中的 is_premium 值安全转换为 Boolean。
     * 该字段可能是 Boolean / Int / String，统一兼容而非抛异常。
     */
    fun isPremiumJson(json: JSONObject): Boolean {
        // opt gives null for a missing key, which falls to else and returns false. A Number is
        // truncated, so 1.7 becomes 1 and is true, while the string "yes" is false.
        return when (val v = json.opt("is_premium")) {
            is Boolean -> v
            is Number -> v.toInt() == 1
            is String -> v == "1" || v.equals("true", ignoreCase = true)
            else -> false
        }
    }

    /** 套餐名称是否为试用 */
    fun isTrialName(name: String): Boolean =
        name.contains("trial", true) || name.contains("体验") || name.contains("體驗")

    /**
     * 升级需补的差价：年付价格（应用优惠券后）减去已付金额，不低于 0。
     */
    fun upgradePay(plan: Plan, paid: Int, coupon: V2BoardApi.Coupon): Int {
        // A missing year_price is treated as 0, which couponApply keeps at 0.
        val total = plan.priceFor("year_price") ?: 0
        // Example: a year_price of 2800 with a 10% coupon gives 2520, and with 1000 already paid
        // the difference is 1520.
        return (couponApply(total, coupon) - paid).coerceAtLeast(0)
    }

    /** 应用优惠券：type 1 为直接减免，type 2 为按百分比折扣；结果四舍五入，不低于 0。 */
    fun couponApply(price: Int, coupon: V2BoardApi.Coupon): Int {
        val discount = when (coupon.type) {
            1 -> coupon.value.toDouble()
            // Type 2 example: a price of 2800 with value 15 gives a discount of 420.0. Any other
            // type leaves the price unchanged.
            2 -> price * coupon.value / 100.0
            else -> 0.0
        }
        // Math.round on a Double returns a Long, so toInt is needed. A fixed discount of 5000 on a
        // price of 2800 clamps to 0.
        return Math.round(price - discount).toInt().coerceAtLeast(0)
    }

    /**
     * Premium 升级入口可用 plan 清单：
     * - plan.isPremium = true
     * - year_price 存在且 > 0
     * - 非试用
     */
    fun upgradePlans(plans: List<Plan>): List<Plan> =
        plans.filter { it.isPremium && (it.priceFor("year_price") ?: 0) > 0 && !isTrialName(it.name) }

    /**
     * 构造 Premium 兜底套餐的 plan JSON，缺省的周期价填 JSONObject.NULL。
     */
    fun premiumFallbackPlan(
        id: Int,
        name: String,
        transferEnable: Int,
        monthPrice: Int,
        quarterPrice: Int,
        yearPrice: Int,
        twoYearPrice: Int?,
        threeYearPrice: Int?,
    ): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("transfer_enable", transferEnable)
        put("month_price", monthPrice)
        put("quarter_price", quarterPrice)
        put("half_year_price", JSONObject.NULL)
        put("year_price", yearPrice)
        // Missing periods are stored as JSONObject.NULL so the key stays present, because put with
        // null would remove it.
        put("two_year_price", twoYearPrice ?: JSONObject.NULL)
        put("three_year_price", threeYearPrice ?: JSONObject.NULL)
        put("onetime_price", JSONObject.NULL)
        // Stored as a Boolean, which isPremiumJson reads as true.
        put("is_premium", true)
        put("show", 1)
        // sort is the id plus 100, so id 3 sorts as 103.
        put("sort", id + 100)
    }

    /**
     * 升级决策上下文：当前可抵扣额度 + 是否处于冷却期。
     */
    data class UpgradeInfo(
        val credit: Int,
        val cooling: Boolean,
    )

    /**
     * 金额 cents → "28" / "0.01" 展示。
     * 元整数不加小数点（25.00 → "25"），非整数保留 2 位小数（11.8 → "11.80"）。
     */
    fun fmtYuan(cents: Int): String =
        if (cents % 100 == 0) (cents / 100).toString()
        else "%.2f".format(cents / 100.0)
}
