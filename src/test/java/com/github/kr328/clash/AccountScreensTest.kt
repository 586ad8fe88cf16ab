/*
 * Drives the sign-in, password-reset and order screens under Robolectric against a fresh
 * StandInServer per test, and reads mailed codes, accounts and orders back through server.admin.
 * The screens make their network calls off the main thread, so each check waits with waitFor or
 * toastAfter instead of asserting right after a click. The session lives in the v2board_auth
 * prefs, which tests write directly to log in or clear to log out.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.design.databinding.DesignOrderItemBinding
import com.github.kr328.clash.stub.StandInServer
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.Updater
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.alpha.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the prefs again after a test edits or clears them.
     */
    private val prefs get() = app.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
    private lateinit var server: StandInServer

    @Before fun start() { server = StandInServer.start() }
    @After fun stop() = server.stop()

    private fun str(id: Int) = app.getString(id)
    /**
     * setup takes the activity through create, start and resume, so its views are ready.
     */
    private fun <T : Activity> open(c: Class<T>) = Robolectric.buildActivity(c).setup().get()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    // Runs the main looper (20 ms of its clock a turn) until done holds; network work ends off it.
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // runCatching counts a check that throws, such as reading a row that is not laid out yet,
        // as not done.
        while (!runCatching(done).getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor advances the looper's clock so delayed posts run, and the sleep gives the IO
            // threads real time; after 15 s of wall time the test fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun toastAfter(action: () -> Unit): String {
        // Counting first keeps a toast from an earlier step from passing as the answer to this
        // action.
        val n = ShadowToast.shownToastCount()
        action()
        waitFor { ShadowToast.shownToastCount() > n }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun registerWithMailedCodeThenLogInOrLeaveAsGuest() {
        val reg = open(AuthActivity::class.java)
        reg.click(R.id.btn_tab_register)
        reg.type(R.id.edit_reg_email, "eve@example.com")
        assertEquals(str(R.string.forgot_code_sent), toastAfter { reg.click(R.id.btn_send_code) })
        // The send button stays disabled after a code is sent.
        assertFalse(reg.findViewById<View>(R.id.btn_send_code).isEnabled)
        // The admin call returns the code the server mailed to this address.
        reg.type(R.id.edit_reg_code, server.admin("code:eve@example.com"))
        reg.type(R.id.edit_reg_password, "eve12345")
        reg.type(R.id.edit_reg_password_confirm, "eve12345")
        reg.click(R.id.btn_register)
        waitFor { reg.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(reg).resultCode)
        assertEquals("eve@example.com", Updater.getUserInfo(prefs.getString("auth_data", null)!!).email)
        assertEquals("eve@example.com", prefs.getString("email", null))
        // The subscribe token saved at registration must equal the token the server keeps for the
        // user.
        assertEquals(JSONObject(server.admin("user:eve@example.com")).getString("token"), prefs.getString("subscribe_token", null))
        assertEquals("eve@example.com", Analytics.currentUid)

        // Clearing prefs logs out, so the login form starts without a session.
        prefs.edit().clear().commit()
        val login = open(AuthActivity::class.java)
        login.type(R.id.edit_login_email, "eve@example.com")
        login.type(R.id.edit_login_password, "eve12345")
        login.click(R.id.btn_login)
        waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("eve@example.com", Updater.getUserInfo(prefs.getString("auth_data", null)!!).email)

        val guest = open(AuthActivity::class.java)
        guest.click(R.id.btn_anonymous)
        // Guest mode finishes at once, with no wait, and reports RESULT_CANCELED.
        assertTrue(guest.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(guest).resultCode)
    }

    @Test
    fun badInputStopsWithItsMessage() {
        val a = open(AuthActivity::class.java)
        a.click(R.id.btn_login)
        // An empty email shows as the field's error, while the later mistakes come as toasts.
        assertEquals(str(R.string.auth_error_email_empty), a.findViewById<EditText>(R.id.edit_login_email).error)
        a.type(R.id.edit_login_email, "alice@example.com")
        assertEquals(str(R.string.auth_error_password_empty), toastAfter { a.click(R.id.btn_login) })
        a.type(R.id.edit_login_password, "wrong-pass")
        assertEquals(str(R.string.v2b_err_credentials), toastAfter { a.click(R.id.btn_login) })

        a.click(R.id.btn_tab_register)
        a.click(R.id.btn_register)
        assertEquals(str(R.string.auth_error_email_empty), a.findViewById<EditText>(R.id.edit_reg_email).error)
        a.type(R.id.edit_reg_email, "alice@example.com")
        // With alice's address the answer is email_taken; with a new address the same code is
        // refused in the server's own words.
        a.type(R.id.edit_reg_code, "000000")
        a.type(R.id.edit_reg_password, "alice1234")
        // The confirm field is still empty, so the mismatch message comes first.
        assertEquals(str(R.string.auth_error_password_mismatch), toastAfter { a.click(R.id.btn_register) })
        a.type(R.id.edit_reg_password_confirm, "alice1234")
        assertEquals(str(R.string.v2b_err_email_taken), toastAfter { a.click(R.id.btn_register) })
        a.type(R.id.edit_reg_email, "new@example.com")
        // No rule matches: the server's own text.
        assertEquals("Incorrect email verification code", toastAfter { a.click(R.id.btn_register) })
        // None of these errors closes the screen.
        assertFalse(a.isFinishing)
    }

    @Test
    fun forgotPasswordResetsWithMailedCode() {
        val auth = open(AuthActivity::class.java)
        auth.click(R.id.btn_forgot_password)
        // The reset screen is built from the intent AuthActivity started, as the app would open
        // it.
        val a = Robolectric.buildActivity(ForgotPasswordActivity::class.java, shadowOf(auth).nextStartedActivity).setup().get()
        a.type(R.id.edit_forgot_email, "bob@example.com")
        a.click(R.id.btn_send_code)
        waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.forgot_code_sent) }
        a.type(R.id.edit_verify_code, server.admin("code:bob@example.com"))
        a.type(R.id.edit_new_password, "bobnew123")
        a.type(R.id.edit_confirm_password, "bobnew123")
        a.click(R.id.btn_reset)
        waitFor { a.findViewById<View>(R.id.step_success).isShown }
        // Logging in with the new password is the check that the reset took effect.
        Updater.login("bob@example.com", "bobnew123")
    }

    @Test
    fun ordersNewestFirstCancelAndPayNow() {
        val auth = Updater.login("carol@example.com", "carol1234").authData
        prefs.edit().putString("auth_data", auth).commit()
        var list = open(OrdersActivity::class.java).findViewById<RecyclerView>(R.id.recycler_orders)
        fun row(i: Int, id: Int) = list.getChildAt(i).findViewById<TextView>(id).text.toString()
        // Carol has two orders, shown newest first: the pending one above the completed one.
        waitFor { list.childCount == 2 }
        // The plan line joins the plan name and the period label with a middle dot.
        assertEquals("Standard · 12 months", row(0, R.id.text_plan))
        assertEquals("¥190", row(0, R.id.text_amount))
        assertEquals(str(R.string.order_status_pending), row(0, R.id.text_status))
        assertEquals(str(R.string.order_status_completed), row(1, R.id.text_status))

        list.getChildAt(0).findViewById<View>(R.id.btn_pay_now).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Picks the first payment method, after which the app starts an activity whose data URL
        // contains /pay/card/.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("/pay/card/"))
        // The admin call marks carol's latest order paid; the wait below shows that the open list
        // picks up the change.
        server.admin("pay:latest:carol@example.com")
        waitFor { row(0, R.id.text_status) == str(R.string.order_status_completed) }

        // A new pending order is saved straight through the API, then the screen is reopened so it
        // lists three.
        Updater.post("${Updater.API_ROOT}/user/order/save", JSONObject().put("plan_id", 1).put("period", "month_price"), auth)
        list = open(OrdersActivity::class.java).findViewById(R.id.recycler_orders)
        // Waits for both the adapter's count and laid-out rows, since getChildAt reads only rows
        // on screen.
        waitFor { list.adapter!!.itemCount == 3 && list.childCount > 0 }
        list.getChildAt(0).findViewById<View>(R.id.btn_cancel_order).performClick()
        waitFor { row(0, R.id.text_status) == str(R.string.order_status_cancelled) }
        // Status 2 on the server's first order shows that the cancel reached the server and was
        // not only drawn.
        assertEquals(2, JSONArray(server.admin("orders:carol@example.com")).getJSONObject(0).getInt("status"))
    }

    @Test
    fun orderScreenStatesAndRowRules() {
        prefs.edit().putString("auth_data", Updater.login("bob@example.com", "bob12345").authData).commit()
        val empty = open(OrdersActivity::class.java)
        // Bob has no orders, so the empty view shows.
        waitFor { empty.findViewById<View>(R.id.text_empty).isShown }

        prefs.edit().putString("auth_data", "stale").commit()
        val a = open(OrdersActivity::class.java)
        waitFor { a.findViewById<View>(R.id.text_error).isShown }
        // A stale session shows the server's own message in the error view.
        assertEquals("You are not logged in or your session has expired", a.findViewById<TextView>(R.id.text_error).text)

        // bindRow is called on a detached row binding, so the status rules are checked without the
        // server.
        val row = DesignOrderItemBinding.inflate(a.layoutInflater, null, false)
        val want = listOf(R.string.order_status_pending, R.string.order_status_processing,
            R.string.order_status_cancelled, R.string.order_status_completed, R.string.order_status_credited)
        for (status in 0..4) {
            a.bindRow(row, V2BoardApi.Order("t", "Pro", "onetime_price", 1990, status, 0, 0, 0, 0, 0))
            assertEquals(str(want[status]), row.textStatus.text)
            // Only a pending order (status 0) shows its action row.
            assertEquals(if (status == 0) View.VISIBLE else View.GONE, row.layoutActions.visibility)
        }
        assertEquals("Pro · " + str(R.string.order_period_onetime), row.textPlan.text)

        prefs.edit().clear().commit()
        // With no auth_data, the orders screen finishes as soon as it opens.
        assertTrue(open(OrdersActivity::class.java).isFinishing)
    }
}
