package com.github.kr328.clash

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.design.databinding.DesignOrderItemBinding
import com.github.kr328.clash.design.databinding.DesignOrdersBinding
import com.github.kr328.clash.util.CreatedAtComparator
import com.github.kr328.clash.util.PaymentLauncher
import com.github.kr328.clash.util.ShopPremium
import com.github.kr328.clash.util.Updater
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The logged-in account's orders, newest first. Pending orders can be cancelled or paid; a paid
 * order shows once the server reports it completed.
 */
class OrdersActivity : AppCompatActivity() {

    private lateinit var binding: DesignOrdersBinding
    private lateinit var authData: String
    private var pollJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or empty token closes the screen before anything is inflated. binding is then
        // never initialized, so nothing after this line may run.
        authData = getSharedPreferences("v2board_auth", MODE_PRIVATE).getString("auth_data", null)
            ?.takeIf { it.isNotEmpty() } ?: return finish()
        binding = DesignOrdersBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)
        binding.recyclerOrders.layoutManager = LinearLayoutManager(this)
        loadOrders()
    }

    private fun loadOrders() {
        // Each load clears the empty and error states first. The progress bar is hidden after both
        // success and failure.
        binding.progressBar.visibility = View.VISIBLE
        binding.textEmpty.visibility = View.GONE
        binding.textError.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val orders = withContext(Dispatchers.IO) { Updater.fetchOrders(authData) }
                    .sortedWith(CreatedAtComparator().reversed())
                binding.recyclerOrders.adapter = OrderAdapter(orders)
                binding.textEmpty.visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                // The adapter is cleared so that old rows do not stay on screen beside the error
                // text.
                binding.recyclerOrders.adapter = null
                binding.textError.text = e.message ?: "Error"
                binding.textError.visibility = View.VISIBLE
            }
            binding.progressBar.visibility = View.GONE
        }
    }

    /** One row: plan and period, amount, date, status text and strip; actions only while pending. */
    internal fun bindRow(row: DesignOrderItemBinding, order: V2BoardApi.Order) {
        // Statuses 0 to 3 have their own label and colour. Any other value, negatives included,
        // shows as credited.
        val (statusRes, color) = when (order.status) {
            0 -> R.string.order_status_pending to "#F59E0B"
            1 -> R.string.order_status_processing to "#3B82F6"
            2 -> R.string.order_status_cancelled to "#9CA3AF"
            3 -> R.string.order_status_completed to "#10B981"
            else -> R.string.order_status_credited to "#8B5CF6"
        }
        row.textPlan.text = "${order.planName} · ${periodLabel(order.period)}"
        row.textAmount.text = getString(R.string.order_amount, ShopPremium.fmtYuan(order.totalAmount))
        // createdAt is in seconds, and Date takes milliseconds. For example, 1,700,000,000 becomes
        // 1,700,000,000,000.
        row.textDate.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(order.createdAt * 1000))
        row.textStatus.text = getString(statusRes)
        row.statusStrip.setBackgroundColor(Color.parseColor(color))
        // Rows are recycled, so visibility and both listeners are set again on every bind.
        row.layoutActions.visibility = if (order.status == 0) View.VISIBLE else View.GONE
        row.btnCancelOrder.setOnClickListener { cancelOrder(order.tradeNo) }
        row.btnPayNow.setOnClickListener { payNow(order.tradeNo) }
    }

    private fun periodLabel(period: String): String {
        val months = ShopPremium.PERIOD_MONTHS[period]
        return when {
            // A period in PERIOD_MONTHS wins over the two fixed keys. An unknown key is shown raw.
            months != null -> resources.getQuantityString(R.plurals.order_period_months, months, months)
            period == "onetime_price" -> getString(R.string.order_period_onetime)
            period == "reset_price" -> getString(R.string.order_period_reset)
            else -> period
        }
    }

    private fun cancelOrder(tradeNo: String) {
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { Updater.cancelOrder(authData, tradeNo) }
            } catch (e: Exception) {
                showToast(e.message ?: "Error")
            }
            // The list reloads whether the cancel succeeded or failed.
            loadOrders()
        }
    }

    private fun payNow(tradeNo: String) {
        lifecycleScope.launch {
            try {
                val methods = withContext(Dispatchers.IO) { Updater.getPaymentMethods(authData) }
                // With no payment methods, the user gets a toast and no dialog.
                if (methods.isEmpty()) {
                    showToast(getString(R.string.shop_no_payment_methods))
                    return@launch
                }
                AlertDialog.Builder(this@OrdersActivity)
                    .setTitle(R.string.orders_pay_method)
                    .setItems(methods.map { it.name }.toTypedArray()) { _, which -> checkout(tradeNo, methods[which].id) }
                    .show()
            } catch (e: Exception) {
                showToast(e.message ?: "Error")
            }
        }
    }

    /** As CheckoutTask: no data means paid; a USDT link opens the cashier, any other the browser; then polls. */
    private fun checkout(tradeNo: String, methodId: Int) {
        lifecycleScope.launch {
            try {
                // The returned data is trimmed, so whitespace-only data also counts as paid.
                val data = withContext(Dispatchers.IO) { Updater.checkout(methodId, authData, tradeNo) }.data.trim()
                if (data.isEmpty()) {
                    showToast(getString(R.string.shop_pay_success))
                    loadOrders()
                    return@launch
                }
                val url = PaymentLauncher.normalizePayUrl(data)
                if (PaymentLauncher.USDT.containsMatchIn(url)) {
                    if (!PaymentLauncher.openUsdtCashier(this@OrdersActivity, url)) {
                        showToast(getString(R.string.usdt_unavailable))
                        return@launch
                    }
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                showToast(getString(R.string.shop_pay_redirected))
                // At most one poll runs at a time, and a new checkout replaces the previous poll.
                pollJob?.cancel()
                // The poll runs in lifecycleScope, so it ends when the activity is destroyed.
                pollJob = lifecycleScope.launch { pollPaid(tradeNo) }
            } catch (e: Exception) {
                showToast(e.message ?: "Error")
            }
        }
    }

    // Every 5 seconds, at most 200 times, like the shop's polling; status 3 reloads the list.
    private suspend fun pollPaid(tradeNo: String) {
        // At most 200 × 5 s = 1,000 s, about 16.7 minutes. After that it stops without any
        // message.
        repeat(200) {
            delay(5000)
            // Any status other than 3 keeps polling.
            if (checkOrderStatus(authData, tradeNo) == 3) {
                showToast(getString(R.string.shop_pay_success))
                loadOrders()
                return
            }
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * This is an inner class so that it can use the activity's layoutInflater and bindRow.
     */
    private inner class OrderAdapter(private val orders: List<V2BoardApi.Order>) : RecyclerView.Adapter<OrderHolder>() {
        override fun getItemCount() = orders.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            OrderHolder(DesignOrderItemBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: OrderHolder, position: Int) = bindRow(holder.row, orders[position])
    }

    private class OrderHolder(val row: DesignOrderItemBinding) : RecyclerView.ViewHolder(row.root)
}
