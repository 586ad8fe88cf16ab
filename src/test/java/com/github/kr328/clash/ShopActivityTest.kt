/*
 * Exercises ShopActivity through its visible texts against a StandInServer. DomainResolver's cache
 * and the shared promo cache are cleared before each test so that earlier tests leave no state
 * behind. Login goes through Updater and is stored in the v2board_auth preferences that the
 * activity reads. Views are then found by text across the activity and every shown dialog, tapped,
 * and waited on with until, which moves the main looper forward in 50 ms steps for up to 15
 * seconds. Results are checked through the activity's fields, the clipboard, toasts and started
 * intents.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.github.kr328.clash.stub.StandInServer
import com.github.kr328.clash.util.DomainResolver
import com.github.kr328.clash.util.Updater
import com.github.metacubex.clash.alpha.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The shop screen's jobs (browse, account menu, upgrade, promo float, traffic prompt) through the activity. */
@RunWith(RobolectricTestRunner::class)
class ShopActivityTest {
    /**
     * Nullable so browsePlans can stop it and start a new one mid-test; stop uses a safe call.
     */
    private var server: StandInServer? = null
    private val app get() = RuntimeEnvironment.getApplication()
    private val auth get() = app.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)

    @Before
    fun start() {
        server = StandInServer.start()
        DomainResolver.cached = null
        ShopActivity.promoResultCache.clear()
    }

    @After
    fun stop() {
        server?.stop()
    }

    private fun login(email: String, password: String) {
        val r = Updater.login(email, password)
        // The subscribe URL is stored under subscribe_token. commit makes it visible before the
        // activity opens.
        auth.edit().putString("auth_data", r.authData).putString("email", email).putString("subscribe_token", r.subscribeUrl).commit()
    }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // idleFor moves the looper clock forward, so delayed posts come due; idle alone would
            // run only what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Children come before their parent. TextView subclasses such as EditText and Button are
     * included.
     */
    private fun texts(v: View): List<TextView> =
        (if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()) + listOfNotNull(v as? TextView)

    /**
     * Shown dialogs are searched newest first and ahead of the activity, so text in a dialog wins
     * over the same text behind it. Only shown views count. An exact match is preferred over the
     * first view that merely contains the text.
     */
    private fun find(a: Activity, text: String): TextView? =
        (ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }.reversed() + a.window.decorView)
            .flatMap(::texts).filter { it.isShown }.let { v -> v.firstOrNull { it.text.toString() == text } ?: v.firstOrNull { it.text.contains(text) } }

    private fun tap(a: Activity, text: String) {
        // Waits until the text is shown, then looks it up again, since the first lookup's result
        // is not kept.
        until(text) { find(a, text) != null }
        find(a, text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open(): ShopActivity = Robolectric.buildActivity(ShopActivity::class.java).setup().get()

    /**
     * Throws if the clipboard holds no clip.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun browsePlans() {
        // The server is down when the activity opens, so the first load ends in the error box; a
        // new server and a login let the retry load the plans.
        server!!.stop()
        val shop = open()
        until("error box") { shop.binding.errorBox.isShown }
        assertTrue(shop.binding.textError.text.isNotEmpty())
        server = StandInServer.start()
        login("alice@example.com", "alice1234")
        tap(shop, app.getString(R.string.shop_retry))
        until("plans") { find(shop, "Standard") != null && find(shop, "Servers (5)") != null }
        assertTrue(shop.plans.any { it.name == "Premium Plus" } && shop.plans.none { it.name == "Legacy" })
        assertTrue(find(shop, "¥19.90/month") != null)
        tap(shop, "Yearly")
        assertTrue(find(shop, "¥190/year") != null)
        tap(shop, "Premium")
        // The Premium tab lists premium plans only, so Starter is no longer shown.
        assertTrue(find(shop, "Premium Basic") != null && find(shop, "Starter") == null)
        assertTrue(find(shop, "¥336/year") != null)
        assertNull(find(shop, "Taiwan 01"))
        // Nodes start collapsed; Taiwan 01 appears only after they are expanded.
        tap(shop, "Show all 5 nodes")
        assertTrue(find(shop, "Taiwan 01") != null && find(shop, "Collapse") != null)
    }

    @Test
    fun accountMenu() {
        login("alice@example.com", "alice1234")
        val shop = open()
        until("plans") { shop.plans.isNotEmpty() }
        tap(shop, "Account")
        assertTrue(find(shop, "E-mail: alice@example.com") != null && find(shop, "Plan: Standard") != null)
        assertTrue(find(shop, "Used 12.0 GB of 300.0 GB") != null)
        tap(shop, "Copy link")
        // The copied link ends with alice's subscribe token.
        assertTrue(clip().endsWith("token=alicesub0001"))
        tap(shop, "alice@example.com")
        assertEquals("alice@example.com", clip())
        tap(shop, "Change password")
        val dialog = ShadowDialog.getLatestDialog()
        fun type(id: Int, text: String) = dialog.findViewById<EditText>(id).setText(text)
        type(R.id.edit_old_password, "alice1234")
        type(R.id.edit_new_password, "newpass99")
        type(R.id.edit_new_password_confirm, "newpass98")
        tap(shop, "Save")
        // A confirmation that differs from the new password ends in the mismatch toast.
        assertEquals(app.getString(R.string.auth_error_password_mismatch), ShadowToast.getTextOfLatestToast())
        type(R.id.edit_new_password_confirm, "newpass99")
        tap(shop, "Save")
        // A successful change logs the user out, which clears auth_data.
        until("logged out") { auth.getString("auth_data", null) == null }
        // Logging in with the new password checks that the server took it.
        Updater.login("alice@example.com", "newpass99")
        // After the logout the shop starts AuthActivity for a result.
        assertEquals(AuthActivity::class.java.name, shadowOf(shop).nextStartedActivityForResult.intent.component!!.className)

        login("bob@example.com", "bob12345")
        val bob = open()
        until("plans") { bob.plans.isNotEmpty() }
        tap(bob, "Account")
        // The first tap is in the account menu; the second hits the same text in the dialog it
        // opens, since find searches dialogs first.
        tap(bob, "Log out")
        tap(bob, "Log out")
        assertNull(auth.getString("auth_data", null))
        assertTrue(bob.isFinishing)
    }

    @Test
    fun premiumUpgrade() {
        login("alice@example.com", "alice1234")
        val shop = open()
        until("upgrade banner") { find(shop, "Upgrade to Premium at a discount") != null }
        // The credit is alice's ¥19.90 paid, in cents.
        assertEquals(1990, shop.upgradeCredit)
        assertEquals("Upgrade to Premium", (shop.promoBanner as TextView).text)
        tap(shop, "Upgrade to Premium at a discount")
        // Yearly 336.00 less 30 % less the 19.90 paid; trial plans are not offered.
        assertTrue(find(shop, "you pay ¥215.30") != null && find(shop, "Premium Trial") == null)
        tap(shop, "you pay ¥215.30")
        // Picking the offer opens the purchase dialog at the yearly price, with the coupon code
        // filled into the EditText.
        until("purchase dialog") { find(shop, "Yearly: ¥336") != null }
        assertTrue(find(shop, "2026CLASHJP") is EditText)
        // The order credits what the offer did: the confirm dialog asks the modal's amount.
        tap(shop, "Pay")
        // The confirm shows the same ¥215.30 as the offer card.
        until("confirm dialog") { find(shop, "Amount to pay: ¥215.30") != null }
    }

    @Test
    fun promoFloat() {
        login("dave@example.com", "dave12345")
        val shop = open()
        until("promo float") { shop.promoBanner != null }
        // dave gets the plain promo float, not the upgrade mode.
        assertEquals(false, shop.upgradeMode)
        // The promo check result is cached by code in the process-wide promoResultCache, which
        // start() clears.
        assertEquals(true, ShopActivity.promoResultCache["Clash2026"])
        tap(shop, "Coupon Clash2026")
        assertEquals("Clash2026", clip())
    }

    @Test
    fun trafficPromptAfterLogin() {
        val shop = open()
        until("plans") { shop.plans.isNotEmpty() }
        tap(shop, "Log in")
        // The login request is kept so that its result can be fed back once carol is logged in.
        val login = shadowOf(shop).nextStartedActivityForResult
        login("carol@example.com", "carol1234")
        // RESULT_OK makes the shop load carol's account, and her used-up traffic brings up the
        // dialog.
        shadowOf(shop).receiveResult(login.intent, Activity.RESULT_OK, null)
        until("traffic dialog") { find(shop, "Traffic used up") != null }
        until("commission") { ShadowToast.getTextOfLatestToast() == "You have ¥12 of invite commission" }
        // Scrolling down first makes the return to the top after Upgrade visible.
        shop.binding.contentScroll.scrollTo(0, 200)
        assertTrue(shop.binding.contentScroll.scrollY > 0)
        tap(shop, "Upgrade")
        // The smooth scroll advances as frames draw.
        until("scrolled to plans") { shop.binding.contentScroll.run { computeScroll(); scrollY == 0 } }
        tap(shop, "Quarterly")
        // Choosing a period leaves exactly one shown dialog with the traffic text, so no second
        // one is stacked.
        assertEquals(1, ShadowDialog.getShownDialogs().count { texts(it.window!!.decorView).any { t -> t.text == "Traffic used up" } })
    }
}
