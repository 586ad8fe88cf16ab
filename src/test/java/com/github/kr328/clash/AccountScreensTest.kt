package com.github.kr328.clash

import android.content.Context
import android.os.Looper
import android.view.View
import com.github.kr328.clash.design.databinding.DesignOrderItemBinding
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.alpha.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun str(id: Int) = app.getString(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun emptyFieldsStopEachForm() {
        val a = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        val b = a.binding()
        b.btnLogin.performClick()
        assertEquals(str(R.string.auth_error_email_empty), b.editLoginEmail.error)
        b.editLoginEmail.setText("a@b.c"); b.btnLogin.performClick()
        assertEquals(str(R.string.auth_error_password_empty), toast())
        b.btnTabRegister.performClick()
        b.btnRegister.performClick()
        assertEquals(str(R.string.auth_error_email_empty), b.editRegEmail.error)
        b.editRegEmail.setText("a@b.c"); b.editRegPassword.setText("12345678"); b.editRegPasswordConfirm.setText("1234567")
        b.btnRegister.performClick()
        assertEquals(str(R.string.auth_error_password_mismatch), toast())
        assertFalse(a.isFinishing)
    }

    @Test
    fun orderRowShowsStatusAndActionsPerStatus() {
        app.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).edit().putString("auth_data", "x").commit()
        val a = Robolectric.buildActivity(OrdersActivity::class.java).setup().get()
        val row = DesignOrderItemBinding.inflate(a.layoutInflater, null, false)
        val want = listOf(R.string.order_status_pending, R.string.order_status_processing, R.string.order_status_cancelled,
            R.string.order_status_completed, R.string.order_status_credited)
        for (status in 0..4) {
            a.bindRow(row, V2BoardApi.Order("t", "Pro", "quarter_price", 1990, status, 0, 0, 0, 0, 0))
            assertEquals(str(want[status]), row.textStatus.text)
            assertEquals(if (status == 0) View.VISIBLE else View.GONE, row.layoutActions.visibility)
        }
        assertEquals("Pro · 3 months", row.textPlan.text)
        assertEquals("¥19.90", row.textAmount.text)
    }
}

private fun AuthActivity.binding() =
    javaClass.getDeclaredField("binding").apply { isAccessible = true }.get(this) as com.github.kr328.clash.design.databinding.DesignAuthBinding
