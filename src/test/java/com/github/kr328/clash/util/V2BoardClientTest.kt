/*
 * Runs the account, shop, update and host-race calls against a fresh StandInServer for each test
 * and checks how the client reads its answers. The error cases check that ApiException keeps the
 * HTTP status and the server's message. The checkout cases check the flat, nested and empty answer
 * shapes. The update cases check how version strings are compared. The host case shows how
 * DomainResolver falls back when no host answers.
 */
package com.github.kr328.clash.util

import com.github.kr328.clash.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client rules of Updater, V2BoardApi and DomainResolver against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class V2BoardClientTest {
    /**
     * A new server is started before each test, so every test begins from the seed state.
     */
    private lateinit var server: StandInServer
    /**
     * Must match StandInServer.BASE (port 18780), because the tests compare whole URLs against it.
     */
    private val base = "http://localhost:18780"

    @Before
    fun start() {
        server = StandInServer.start()
        // Clears the resolved host so a winner cached by an earlier test does not carry over into
        // this one.
        DomainResolver.cached = null
    }

    @After
    fun stop() = server.stop()

    /**
     * If the block returns, the AssertionError is not caught here and fails the test; any
     * exception other than ApiException also escapes.
     */
    private fun error(block: () -> Unit): V2BoardApi.ApiException =
        try { block(); throw AssertionError("no error") } catch (e: V2BoardApi.ApiException) { e }

    private fun order(auth: String, planId: Int, period: String): String =
        Updater.post("${Updater.API_ROOT}/user/order/save", JSONObject().put("plan_id", planId).put("period", period), auth)
            .getString("data")

    @Test
    fun apiErrorsCarryStatusAndServerMessage() {
        val login = error { Updater.login("alice@example.com", "wrong-password") }
        assertEquals(500, login.code)
        assertTrue(login.message!!.contains("credentials do not match"))
        assertEquals(401, error { Updater.getUserInfo("not-a-token") }.code)
        assertEquals(400, error { Updater.register("no-mail", "longenough1", "1") }.code)
    }

    @Test
    fun userInfoTakesTrafficAndPlanFromSubscription() {
        val carol = Updater.getUserInfo(Updater.login("carol@example.com", "carol1234").authData)
        // 100L shl 30 is 100 GiB; carol is seeded with her traffic used up, so used equals total.
        assertEquals(100L shl 30, carol.trafficUsed)
        assertEquals(100L shl 30, carol.transferTotal)
        assertEquals(1, carol.planId)
        // The seed's 15.00 balance is kept in cents.
        assertEquals(1500, carol.balance)
        assertTrue(carol.expiredAt!! > System.currentTimeMillis() / 1000 + 4 * 86400)
        val bob = Updater.getUserInfo(Updater.login("bob@example.com", "bob12345").authData)
        // Bob has no plan, so traffic is 0 and plan and expiry come back null.
        assertEquals(0L, bob.trafficUsed)
        assertNull(bob.planId)
        assertNull(bob.expiredAt)
    }

    @Test
    fun checkoutReadsFlatNestedAndEmptyAnswers() {
        val alice = Updater.login("alice@example.com", "alice1234").authData
        // Alice has no pending order, so a new one can be made.
        val card = order(alice, 2, "month_price")
        val flat = Updater.checkout(1, alice, card)
        assertEquals("$base/pay/card/$card", flat.data)
        Updater.cancelOrder(alice, card)
        val usdt = order(alice, 2, "month_price")
        val nested = Updater.checkout(2, alice, usdt)
        assertEquals(1, nested.type)
        // USDT answers with a relative link nested in data; normalizePayUrl is expected to make it
        // absolute against the base.
        assertEquals("$base/pay/usdt/$usdt", PaymentLauncher.normalizePayUrl(nested.data))
        assertTrue(PaymentLauncher.USDT.containsMatchIn(nested.data))

        // Balance covers the price: paid at checkout, answered with empty data.
        val carol = Updater.login("carol@example.com", "carol1234").authData
        // Cancelling carol's seeded pending order allows a new order and returns that order's
        // balance_amount to her balance.
        Updater.fetchOrders(carol).filter { it.status == 0 }.forEach { Updater.cancelOrder(carol, it.tradeNo) }
        val free = order(carol, 1, "month_price")
        assertEquals("", Updater.checkout(1, carol, free).data)
        assertEquals(3, Updater.get("${Updater.API_ROOT}/user/order/check?trade_no=$free", carol).getInt("data"))
    }

    @Test
    fun checkUpdateComparesCleanedVersions() = runBlocking {
        // Sets both thresholds on the server, then returns the update type for the given current
        // version.
        fun type(current: String, minimum: String, remind: String): Int {
            server.admin("config:minimum=$minimum")
            server.admin("config:remind=$remind")
            return runBlocking { Updater.checkUpdate(current) }.type
        }
        val up = Updater.checkUpdate("2.11.26-m")
        // As the cases below show, 1 means below the minimum, 2 means below the remind version,
        // and 3 means up to date.
        assertEquals(3, up.type)
        assertTrue(up.configLoaded && up.showShop && up.aiRoute != null)
        // The "-m" suffix is dropped, so 2.11.26 is compared against 2.11.27.
        assertEquals(1, type("2.11.26-m", "2.11.27", "2.11.27"))
        assertEquals(2, type("2.11.26-m", "2.11", "2.11.26.1"))
        assertEquals(3, type("2.11.26.", "2.11", "2.11.26.0"))
        assertEquals(2, type("2.11", "2.10.9", "2.11.1"))
        assertEquals(1, type("2.11.26", "3", "3"))
        server.admin("config:latest=2.12.0")
        val info = Updater.checkUpdate("2.11.26")
        // The server lists one URL per ABI, so only the part before the ABI suffix is compared.
        assertEquals("$base/download/cmfa-2.12.0-android_arm64.apk".substringBefore("android_"), info.info!!.downloadUrl.substringBefore("android_"))
        assertEquals("2.12.0", info.info!!.latest)
    }

    @Test
    fun raceWithoutAnswerFallsBackToFirstHost() = runBlocking {
        // The config path now answers 404, so no host wins the race.
        server.admin("config:down")
        assertNull(DomainResolver.fetchVersionsRace())
        assertEquals(false, Updater.checkUpdate("2.11.26").configLoaded)
        assertEquals(base, DomainResolver.getFallbackBase())
        assertEquals("localhost:18780", DomainResolver.getFallbackHost())
        // A space in the token is encoded as %20.
        assertEquals("$base/api/v1/client/subscribe?token=a%20b", DomainResolver.buildSubscribeUrl("a b"))
        assertEquals("$base/cdn/aliyun", Updater.API_ROOT)
        server.admin("config:up")
        assertEquals(base, DomainResolver.fetchVersionsRace()!!.base)
        assertEquals("localhost:18780", DomainResolver.lastWinnerHost)
    }
}
