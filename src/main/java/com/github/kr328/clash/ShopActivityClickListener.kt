/*
 * Implements one View.OnClickListener whose integer id picks the action, casting its three untyped
 * constructor values to whatever that action expects. The secondary constructors fix both the id
 * and the slot order: plan clicks map to id 1, node-preview toggles to id 3, and header or menu
 * clicks to kind plus 10. Every branch reads the activity through the first slot, so that slot
 * must always hold a ShopActivity. Each action hands work back to ShopActivity for rendering,
 * purchase, login, navigation or account refresh.
 */
package com.github.kr328.clash

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.view.NodePreviewView
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.launch

// Shared click handler; `id` selects which action runs on the three captured values.
class ShopActivityClickListener(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val id: Int,
) : View.OnClickListener{

    /**
     * Reorders the arguments so the activity lands first and the period option second, matching
     * the casts in branch 1.
     */
    constructor(plan: ShopActivity.Plan, activity: ShopActivity, option: ShopActivity.PeriodOption) :
        this(activity, option, plan, 1)

    constructor(view: NodePreviewView, button: TextView, activity: ShopActivity) :
        this(activity, view, button, 3)

    /**
     * Header and menu clicks of the shop screen; kind is fixed at construction, so each instance
     * always runs the same branch; any value other than 0 to 4 falls to the account refresh.
     */
    constructor(activity: ShopActivity, kind: Int) : this(activity, null, null, kind + 10)

    /**
     * The cast runs on each access and throws ClassCastException if the first value is not a
     * ShopActivity.
     */
    private val activity: ShopActivity get() = first as ShopActivity

    override fun onClick(v: View?){
        when(id){
            0 ->{
                val option = second as ShopActivity.PeriodOption
                // Re-rendering only on a real change skips the analytics event and layout pass
                // when the already selected period is tapped again.
                if (activity.selectedPeriodField != option.field) {
                    activity.selectedPeriodField = option.field
                    Analytics.event("商城", "切换周期-${activity.getString(option.labelRes)}")
                    // In this branch the third value must be the full plan list, unlike branch 1,
                    // where it is a single plan.
                    @Suppress("UNCHECKED_CAST")
                    activity.renderContent(third as List<ShopActivity.Plan>)
                }
            }
            1 -> {
                val plan = third as ShopActivity.Plan
                Analytics.event("商城", "点击套餐-${plan.name}")
                val field = (second as ShopActivity.PeriodOption).field
                // A missing or empty stored auth string counts as logged out, so the login screen
                // is launched instead of the purchase.
                val authData = activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).getString("auth_data", null)?.takeIf { it.isNotEmpty() }
                if (authData == null) { activity.authLauncher.launch(Intent(activity, AuthActivity::class.java)) }
                else activity.startPurchase(authData, plan, field)
            }
            10 -> {
                activity.showAccountMenu(false)
            }
            11 -> {
                activity.finish()
            }
            12 -> {
                // Launched in lifecycleScope, so the work is cancelled once the activity is
                // destroyed.
                activity.lifecycleScope.launch { activity.fetchTodaySubscription() }
            }
            13 -> {
                activity.openUpgradeModal("横幅")
            }
            14 -> {
                Analytics.event("商城", "打开Ai", null)
                val prefs = activity.applicationContext
                    .getSharedPreferences("shop_state", android.app.Activity.MODE_PRIVATE)
                prefs.edit().putBoolean("ai_nav_hint_dismissed", true).apply()
                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing AiActivity to the top instead
                // of stacking a second instance.
                activity.startActivity(
                    Intent(activity, AiActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                )
            }
            3 -> {
                val grid = second as NodePreviewView
                val btn = third as TextView
                // The label is set after the flip, so it names what the next tap will do; when
                // collapsed, for example with 12 nodes, the expand-all string is formatted with
                // 12.
                grid.expanded = !grid.expanded
                btn.text = if (grid.expanded)
                    activity.getString(R.string.shop_nodes_collapse)
                else
                    activity.getString(R.string.shop_nodes_expand_all, grid.nodes.size)
                if (grid.expanded) {
                    Analytics.event("商城", "节点预览-展开全部")
                } else {
                    Analytics.event("商城", "节点预览-收起")
                }
                // renderGrid runs last so it sees the updated expanded flag.
                grid.renderGrid()
            }
            else -> {
                // Same token lookup as branch 1; without a non-empty token the tap does nothing.
                val token = activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
                    .getString("auth_data", null)?.takeIf { it.isNotEmpty() }
                if (token != null) {
                    activity.lifecycleScope.launch { activity.refreshAccount(token) }
                }
            }
        }
    }
}
