package com.github.kr328.clash

import com.github.kr328.clash.util.DomainResolver
import com.github.kr328.clash.util.ShopPremium
import com.github.kr328.clash.util.V2BoardApi
import com.github.kr328.clash.util.fromOrders
import com.github.metacubex.clash.alpha.R
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

/** The rules the shop screen rests on: plan filtering and fallback, period prices, upgrade pay, error mapping. */
@RunWith(RobolectricTestRunner::class)
class ShopRulesTest {
    private fun shop() = Robolectric.buildActivity(ShopActivity::class.java).create().get()

    @Test
    fun plansFilteredWithFallbackAndPeriodSavings() {
        // The guest endpoint answers these plans (a server of this test, in the panel's shape).
        var plans = """[{"id":1,"name":"Std","show":1,"sort":2,"transfer_enable":2048,"month_price":1000,"quarter_price":2700,"year_price":9600},
            {"id":3,"name":"Hidden","show":0,"month_price":500},{"id":11,"name":"Own","sort":1,"month_price":1500,"year_price":null}]"""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 18780), 0).apply {
            createContext("/") { ex ->
                val body = """{"data":$plans}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // Cleared so the resolver does not reuse an address from an earlier test.
            DomainResolver.cached = null
            val shop = shop()
            shop.plans = runBlocking { fetchPlans(shop, null) }
            // Hidden plan dropped; fallback premium plans added except the id the server already has.
            assertEquals(listOf(11, 1, 12, 13, 14), shop.plans.map { it.id })
            assertTrue(shop.plans.drop(2).all { it.isPremium })
            val std = shop.plans[1]
            assertEquals("2.0 TB", std.transferText)
            assertEquals(shop.getString(R.string.shop_transfer_unlimited), shop.plans[0].transferText)
            assertEquals(9600, std.priceFor("year_price"))
            // A period the plan lacks gives null, not zero.
            assertNull(std.priceFor("half_year_price"))
            assertEquals("/year", std.periods.first { it.key == "year_price" }.label)
            val save = shop.periodOptions.associate { it.field to it.savePct }
            // These match Std's prices against twelve monthly prices: the quarter is 2700 against
            // 3000, a 10 % saving; the year is 9600 against 12000, a 20 % saving. The half year
            // has no price, so it saves 0.
            assertEquals(listOf(0, 10, 0, 20), listOf("month_price", "quarter_price", "half_year_price", "year_price").map { save[it] })
            // A premium plan from the server, even a hidden one, stays and no fallback is added.
            plans = """[{"id":5,"name":"P","show":0,"is_premium":"1","month_price":100}]"""
            // is_premium given as the string "1" counts as premium.
            assertEquals(listOf(5), runBlocking { fetchPlans(shop, null) }.map { it.id })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun upgradePayFromLastCompletedOrder() {
        val coupon = V2BoardApi.Coupon(5, 2, 30, "2026CLASHJP", "")
        fun plan(id: Int, name: String, year: Int?, premium: Boolean = true) = ShopActivity.Plan(id, name, "", 0,
            arrayListOfNotNull(ShopActivity.PlanPeriod("month_price", "", 100), year?.let { ShopActivity.PlanPeriod("year_price", "", it) }), null, premium)
        val basic = plan(12, "Basic", 33600)
        // 33600 less 30 % is 23520, and less the 1990 credit that is 21530.
        assertEquals(21530, ShopPremium.upgradePay(basic, 1990, coupon))
        // A credit above the discounted price gives 0, not a negative amount.
        assertEquals(0, ShopPremium.upgradePay(basic, 30000, coupon))
        // A type 1 coupon takes off a fixed 500: 33600 - 500 = 33100 with no credit.
        assertEquals(33100, ShopPremium.upgradePay(basic, 0, coupon.copy(type = 1, value = 500)))
        val offered = ShopPremium.upgradePlans(listOf(basic, plan(11, "Premium Trial", 17800), plan(2, "Std", 19000, false), plan(13, "No year", null)))
        // Only Basic is offered. The trial plan, the non-premium plan and the plan with no year
        // price are all left out.
        assertEquals(listOf(12), offered.map { it.id })
        fun order(status: Int, at: Long, total: Int, balance: Int = 0) = V2BoardApi.Order("t$at", "", "", total, status, at, 0, balance, 0, 0)
        // The newest completed order (status 3, time 5) counts its total plus balance, 1000 + 500
        // = 1500. The status 2 order is ignored even though it is newer.
        assertEquals(ShopPremium.UpgradeInfo(1500, false), fromOrders(listOf(order(3, 5, 1000, 500), order(3, 1, 900), order(2, 9, 7000))))
        // An order with status 1 in the list makes cooling true.
        assertTrue(fromOrders(listOf(order(3, 1, 900), order(1, 2, 900))).cooling)
    }

    /**
     * Keeps only the non-null periods, so a plan with no year price simply lacks that period.
     */
    private fun <T : Any> arrayListOfNotNull(vararg items: T?) = ArrayList(items.filterNotNull())

    @Test
    fun errorMessagesMapByFirstMatchingRule() {
        val shop = shop()
        fun shown(message: String): String {
            shop.showErrorToast(message, false)
            return ShadowToast.getTextOfLatestToast()
        }
        // Each known English server text maps to its localized string resource.
        assertEquals(shop.getString(R.string.v2b_err_credentials), shown("These credentials do not match our records"))
        assertEquals(shop.getString(R.string.v2b_err_pending_order), shown("You have an unpaid or pending order"))
        assertEquals(shop.getString(R.string.v2b_err_email_invalid), shown("The email must be a valid email address."))
        assertEquals(shop.getString(R.string.shop_coupon_invalid), shown("This coupon is invalid"))
        // The balance rule comes first and keeps the server's text; no rule keeps it too.
        assertEquals("余额不足，订单未支付", shown("余额不足，订单未支付"))
        assertEquals("Server down", shown("Server down"))
    }
}
