/*
 * Drives purchases end to end through Robolectric against a StandInServer that is started before
 * each test and stopped after it. Updater.login gives the auth data that shop() writes into the
 * v2board_auth preferences before ShopActivity is built, so the activity loads plans and user info
 * as that account. The tests then act on the UI, or call handlePay and TradeNoTask directly, and
 * check the results in the server's orders and user records, read through its admin strings. Async
 * work is waited on with await, which turns the main looper and polls a step until it gives a
 * non-null value.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.stub.StandInServer
import com.github.kr328.clash.util.Updater
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Buying a plan and the traffic reset against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private lateinit var server: StandInServer

    @Before
    fun start() { server = StandInServer.start() }

    @After
    fun stop() = server.stop()

    /**
     * Polls up to 400 times, 50 ms apart, so about 20 seconds plus looper time. Each round first
     * runs the queued main-looper tasks so that posted UI work lands before step is checked. The
     * first non-null result leaves through a non-local return from inside repeat.
     */
    private fun <T : Any> await(step: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            step()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * The admin answer for orders is a JSON array, turned here into a list of objects in the
     * server's order; the tests treat first() as the newest order.
     */
    private fun orders(email: String) = JSONArray(server.admin("orders:$email")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun user(email: String) = JSONObject(server.admin("user:$email"))

    // The shop screen, logged in with the token of Updater.login.
    private fun shop(email: String, password: String): Pair<ShopActivity, String> {
        // commit writes at once, so the activity created next already sees this login.
        val auth = Updater.login(email, password).authData
        RuntimeEnvironment.getApplication().getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
            .edit().putString("auth_data", auth).putString("email", email).commit()
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        // Waiting until plans and userInfo are both present keeps later taps from hitting an empty
        // list or a null account.
        await { shop.plans.takeIf { it.isNotEmpty() && shop.userInfo != null } }
        return shop to auth
    }

    /**
     * The latest dialog matches only if it holds the coupon field, which tells the purchase dialog
     * apart from other alert dialogs such as the confirm dialog.
     */
    private fun purchaseDialog() =
        await { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.edit_coupon) != null } }

    // Pay in the shown purchase dialog, with the named method.
    private fun payInDialog(method: String? = null) {
        val dialog = purchaseDialog()
        val group = dialog.findViewById<RadioGroup>(R.id.group_methods)
        // With no method named, the dialog's checked option is used. A name that no radio button
        // carries makes first throw NoSuchElementException.
        if (method != null) (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == method }.isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Walks depth first and yields each view before its descendants; a view that is not a group
     * yields only itself.
     */
    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /**
     * Every child of box must be a TextView, or the cast fails.
     */
    private fun texts(box: ViewGroup) = (0 until box.childCount).map { (box.getChildAt(it) as TextView).text.toString() }

    @Test
    fun buyPlanWithCouponAndUsdt() {
        val (shop, _) = shop("bob@example.com", "bob12345")
        (views(shop.window.decorView).first { it is TextView && it.text == "Standard" && !it.isClickable }.parent as View).performClick()
        val dialog = purchaseDialog()
        dialog.findViewById<EditText>(R.id.edit_coupon).setText("HALF50")
        dialog.findViewById<View>(R.id.btn_apply_coupon).performClick()
        val box = dialog.findViewById<ViewGroup>(R.id.estimate_box)
        // The estimate box fills after the coupon check answers; two lines mean the discount and
        // the amount are both shown.
        await { texts(box).takeIf { it.size == 2 } }
        // HALF50 halves the ¥19.90 price: 9.95 off leaves 9.95 to pay.
        assertEquals(listOf("Discount: -¥9.95", "Amount to pay: ¥9.95"), texts(box))
        payInDialog("USDT (TRC20)")
        val intent = await { shadowOf(shop).nextStartedActivity }
        assertEquals(PaymentWebActivity::class.java.name, intent.component!!.className)
        val order = orders("bob@example.com").single()
        // Amounts are in cents: 995 is the ¥9.95 shown in the dialog.
        assertEquals(995, order.getInt("total_amount"))
        val page = Robolectric.buildActivity(PaymentWebActivity::class.java, intent).setup().get()
        // The payment page loads the server's USDT path, keyed by this order's trade_no.
        assertEquals("http://localhost:18780/pay/usdt/" + order.getString("trade_no"), shadowOf(page.webView).lastLoadedUrl)
        // Polling ends once the order is paid (only the test's own call pays it).
        server.admin("pay:" + order.getString("trade_no"))
        // idleFor moves the looper clock forward one second each round so the shop's timed polling
        // runs. The test ends once userInfo reports plan id 2.
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); shop.userInfo?.planId?.takeIf { it == 2 } }
    }

    @Test
    fun buyResetPackage() {
        // carol: Starter with traffic used up, balance 15.00, one pending order.
        val (shop, auth) = shop("carol@example.com", "carol1234")
        // The account action listener is clicked directly with a null view; for carol it opens the
        // purchase dialog whose order is checked below as a reset_price order.
        ShopActivityAccountActionListener(shop, auth).onClick(null)
        payInDialog()
        // The reset is seen on the server when carol's "d" value reaches 0.
        await { user("carol@example.com").takeIf { it.getLong("d") == 0L } }
        // The balance falls from 1500 to 1200, so the 300 of the package was taken from balance.
        assertEquals(1200, user("carol@example.com").getInt("balance"))
        assertEquals("reset_price", orders("carol@example.com").first().getString("period"))
    }

    @Test
    fun payConfirmsWhenPlanChangesOrAmountsDiffer() {
        val (shop, auth) = shop("carol@example.com", "carol1234")
        // Returns the confirm dialog, or null when the order went to checkout at once.
        fun pay(planId: Int, key: String, cents: Int, coupon: V2BoardApi.Coupon?): AlertDialog? {
            // The newest trade_no before paying, so that a new order can be told apart from an old
            // one.
            val before = orders("carol@example.com").first().getString("trade_no")
            // Only the id of this bare plan matters here; the period and its cents go to handlePay
            // on their own.
            val plan = ShopActivity.Plan(planId, "", "", 0, arrayListOf(), null, false)
            shop.lifecycleScope.launch { handlePay(shop, ShopActivity.PlanPeriod(key, "", cents), coupon, plan, auth, 1, coupon?.code) }
            // The wait ends on whichever comes first: a shown dialog titled buy_confirm_title, or
            // a new newest order that has a payment_id or status 3. The order case casts to null,
            // which tells the caller that no confirm was asked.
            return await {
                ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title.toString() == shop.getString(R.string.buy_confirm_title) }
                    ?: orders("carol@example.com").first().takeIf { it.getString("trade_no") != before && (it.has("payment_id") || it.getInt("status") == 3) }
            } as? AlertDialog
        }
        // The app knew of less balance than the server took: confirm; dismissing cancels the order.
        shop.userInfo = shop.userInfo!!.copy(balance = 0)
        // With the local balance set to 0, the balance the server takes makes the amounts differ,
        // so a confirm dialog appears.
        pay(1, "month_price", 990, null)!!.dismiss()
        // Status 2 is what the cancel leaves on the newest order.
        await { orders("carol@example.com").first().takeIf { it.getInt("status") == 2 } }
        shop.userInfo = shop.userInfo!!.copy(balance = 1500)
        // Another plan than the account's: confirm, pay goes to checkout (card: browser).
        pay(2, "year_price", 19000, null)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // nextStartedActivity is polled until the checkout intent appears.
        assertEquals(Intent.ACTION_VIEW, await { shadowOf(shop).nextStartedActivity }.action)
        // Fixed coupon above the price: nothing to pay, paid at checkout.
        assertNull(pay(1, "reset_price", 300, V2BoardApi.Coupon(1, 1, 500, "SAVE5", "")))
        // Status 3 on the newest order means it was paid with no confirm dialog.
        assertEquals(3, orders("carol@example.com").first().getInt("status"))
        // Percent coupon, balance covers the rest and stays at or above zero: paid at checkout.
        assertNull(pay(1, "month_price", 990, V2BoardApi.Coupon(2, 2, 50, "HALF50", "")))
        // 990 halved is 495, taken from the 1500 balance set back above.
        assertEquals(1500 - 495, user("carol@example.com").getInt("balance"))
    }

    @Test
    fun tradeNoCleansUpPendingOrdersOnly() {
        // The activity is only created, not set up; here it only serves TradeNoTask and getString.
        val shop = Robolectric.buildActivity(ShopActivity::class.java).get()
        // Each call logs in afresh and runs the task to the end under runBlocking, so its errors
        // surface on the test thread.
        fun order(email: String, password: String, planId: Int, coupon: String? = null) = runBlocking {
            val plan = ShopActivity.Plan(planId, "", "", 0, arrayListOf(), null, false)
            TradeNoTask(shop, Updater.login(email, password).authData, plan, ShopActivity.PlanPeriod("month_price", "", 0), coupon).run()
        }
        // Returns the ApiException message, or null when the block finished; other exception types
        // propagate and fail the test.
        fun error(block: () -> Unit) = try { block(); null } catch (e: V2BoardApi.ApiException) { e.message }
        fun statuses(email: String) = orders(email).map { it.getInt("status") }
        // carol's pending order is cancelled, then the order is made (newest first).
        order("carol@example.com", "carol1234", 1)
        // Newest first: the new order (0), carol's order that was pending and is now cancelled
        // (2), and her older order (3).
        assertEquals(listOf(0, 2, 3), statuses("carol@example.com"))
        // dave's processing order stays and blocks.
        assertEquals(shop.getString(R.string.shop_processing_order), error { order("dave@example.com", "dave12345", 1) })
        // dave's orders are unchanged: his status 1 order is kept and no new order is added.
        assertEquals(listOf(1, 3), statuses("dave@example.com"))
        // Other errors reach the caller as they are.
        assertEquals("This coupon is invalid", error { order("bob@example.com", "bob12345", 1, "NOPE") })
    }
}
