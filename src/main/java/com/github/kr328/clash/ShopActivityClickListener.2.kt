package com.github.kr328.clash

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.github.kr328.clash.design.adapter.AppAdapter
import com.github.kr328.clash.design.model.AppInfo
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.view.NodePreviewView
import com.github.metacubex.clash.alpha.R

// Shared click handler; `id` selects which action runs on the three captured values.
class ShopActivityClickListener(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val id: Int,
) : View.OnClickListener{

    /**
     * The first and third arguments swap places so that branch 1 reads the activity from first and
     * the plan from third.
     */
    constructor(plan: ShopActivity.Plan, activity: ShopActivity, option: ShopActivity.PeriodOption) :
        this(activity, option, plan, 1)

    /**
     * Reorders to activity, view, button so the default branch finds the activity in first.
     */
    constructor(view: NodePreviewView, button: TextView, activity: ShopActivity) :
        this(activity, view, button, 3)

    override fun onClick(p0: View?){
        when(id){
            0 ->{
                val activity = first as ShopActivity
                val sp = second as ShopActivity.PeriodOption
                // Re-selecting the current period does nothing, so no analytics event is sent and
                // the list is not re-rendered.
                if (activity.selectedPeriodField != sp.field) {
                    activity.selectedPeriodField = sp.field
                    Analytics.event("商城", "切换周期-${activity.getString(sp.labelRes)}")
                    // Branch 0 expects the full plan list in third; the cast is unchecked, so a
                    // wrong element type only fails later.
                    @Suppress("UNCHECKED_CAST")
                    activity.renderContent(third as List<ShopActivity.Plan>)
                }
            }
            1 -> {
                val plan = third as ShopActivity.Plan
                Analytics.event("商城", "点击套餐-${plan.name}")
                val field = (second as ShopActivity.PeriodOption).field
                val activity = first as ShopActivity
                // A missing or empty stored token both count as logged out.
                val authData = activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).getString("auth_data", null)?.takeIf { it.isNotEmpty() }
                // Without a token the login screen opens instead, and its result reloads the plans
                // rather than resuming this purchase.
                if (authData == null) { activity.authLauncher.launch(Intent(activity, AuthActivity::class.java)) }
                else activity.startPurchase(authData, plan, field)
            }
            2 ->{
                val holdr = first as AppAdapter.Holder
                val adapter = second as AppAdapter
                val app = third as AppInfo
                // The binding flag, not the adapter set, decides whether this tap adds or removes
                // the package.
                if (holdr.binding.selected) {
                    adapter.selected.remove(app.packageName)
                    holdr.binding.selected = false
                } else {
                    adapter.selected.add(app.packageName)
                    holdr.binding.selected = true
                }
            }
            else -> {
                val activity = first as ShopActivity
                val itemView = second as NodePreviewView
                val btn = third as TextView
                // The expanded flag flips before the label is chosen, so the text always names the
                // next action.
                itemView.expanded = !itemView.expanded
                btn.text = if (itemView.expanded)
                    activity.getString(R.string.shop_nodes_collapse)
                else
                    activity.getString(R.string.shop_nodes_expand_all, itemView.nodes.size)
                if (itemView.expanded) {
                    Analytics.event("商城", "节点预览-展开全部")
                } else {
                    Analytics.event("商城", "节点预览-收起")
                }
                // Redraws after the flag changes so the grid matches the new state.
                itemView.renderGrid()
            }
        }
    }
}
