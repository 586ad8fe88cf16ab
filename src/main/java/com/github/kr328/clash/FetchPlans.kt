/*
 * Loads the plans the shop can sell and turns them into Plan objects sorted by their sort value.
 * When auth data is passed, it first refreshes the activity's user info and subscribe URL, and a
 * 401 wipes the stored login. The plan list then comes from the user endpoint, or from the guest
 * endpoint when no login is stored or the user request fails. Fallback premium plans are added
 * when the list has none, and each visible plan with at least one priced period is mapped.
 */
package com.github.kr328.clash

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.DomainResolver
import com.github.kr328.clash.util.ShopPremium
import com.github.kr328.clash.util.ShopState
import com.github.kr328.clash.util.Updater
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.alpha.R
import org.json.JSONArray

internal suspend fun fetchPlans(activity: ShopActivity, authData: String?): List<ShopActivity.Plan> {
    // User info and the subscribe URL are refreshed only when the caller passes auth data;
    // otherwise the activity keeps its current values.
    if (authData != null) {
        activity.userInfo = try {
            Updater.getUserInfo(authData)
        } catch (e: V2BoardApi.ApiException) {
            // Any API error gives null user info, but only a 401 also clears the stored login, the
            // cached plan flag and the analytics user id.
            null.apply {
                // 401：登录已失效，清除本地登录信息
                if (e.code == 401) {
                    val prefs = activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
                    prefs.edit { remove("auth_data"); remove("email"); remove("subscribe_token") }
                    // 清除订阅缓存状态
                    activity.applicationContext.getSharedPreferences("shop_state", Context.MODE_PRIVATE).edit { putBoolean("has_plan", false) }
                    // 通知主界面状态已变
                    Handler(Looper.getMainLooper()).post { ShopState.notifyStateChanged() }
                    Analytics.currentUid = null
                    Analytics.tracker?.setUserId(null)
                }
            }
        } catch (_: Exception) { null }
        // This is read after the try, so a login cleared by the 401 branch leaves subscribeUrl
        // null.
        activity.subscribeUrl = activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
            .getString("subscribe_token", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { DomainResolver.buildSubscribeUrl(it) }
    }
    // Auth is read again from preferences instead of using the parameter, so a login wiped by a
    // 401 above sends this call to the guest endpoint.
    val effectiveAuth = activity.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
        .getString("auth_data", null)
        ?.takeIf { it.isNotEmpty() }
    // 已登录走用户接口，未登录或请求失败时走游客接口
    val rawPlans = (if (effectiveAuth != null) {
        // A failed user request is swallowed and falls back to the guest request, but a failed
        // guest request is not caught and reaches the caller.
        runCatching {
            Updater.get("${Updater.API_ROOT}/user/plan/fetch?with_premium=1", effectiveAuth)
                .getJSONArray("data")
        }.getOrNull()
    } else null)
        ?: Updater.get("${Updater.API_ROOT}/guest/plan/fetch", null).getJSONArray("data")

    // 兜底：API 未返回精品套餐时，补充硬编码数据
    // 记录 API 中已有的套餐 ID，避免重复补充
    val existingIds = mutableSetOf<Int>()
    var hasPremium = false
    // The ids are only used when no premium plan is found, and in that case the loop has run to
    // the end and collected every id.
    for (i in 0 until rawPlans.length()) {
        val p = rawPlans.optJSONObject(i) ?: continue
        if (ShopPremium.isPremiumJson(p)) {
            hasPremium = true
            break
        }
        existingIds.add(p.optInt("id"))
    }
    // The raw list is copied and the fallback plans are appended unless their id is already
    // present; for example, if the API returns ids 3 and 12, only 11, 13 and 14 are added.
    val allPlans = if (!hasPremium) {
        val arr = JSONArray()
        for (i in 0 until rawPlans.length()) arr.put(rawPlans.get(i))
        // 补充硬编码数据（跳过 ID 已存在的套餐）
        val fallback = JSONArray().apply {
            put(ShopPremium.premiumFallbackPlan(11, "【精品体验套餐】", 60,   1990,   5600,   17800,  29800,  39800))
            put(ShopPremium.premiumFallbackPlan(12, "【精品基础套餐】", 250,  3600,   9600,   33600,  57600,  75600))
            put(ShopPremium.premiumFallbackPlan(13, "【精品进阶套餐】", 500,  5600,   15600,  53600,  83600,  99800))
            put(ShopPremium.premiumFallbackPlan(14, "【精品高级套餐】", 2000, 17600,  47600,  99800,  null,   null))
        }
        for (i in 0 until fallback.length()) {
            val fp = fallback.getJSONObject(i)
            val fid = fp.getInt("id")
            if (fid !in existingIds) arr.put(fp)
        }
        arr
    } else rawPlans

    val results = mutableListOf<Pair<Int, ShopActivity.Plan>>()
    for (i in 0 until allPlans.length()) {
        val p = allPlans.getJSONObject(i)
        val isPremium = ShopPremium.isPremiumJson(p)
        // A plan with show other than 1 is dropped unless it is premium; a missing show field
        // counts as visible.
        if (p.optInt("show", 1) != 1 && !isPremium) continue
        val planId   = p.getInt("id")
        val name     = p.getString("name")
        val sort     = p.optInt("sort", 99)
        // A missing transfer value becomes -1 and shows as unlimited, and values from 1024 up are
        // shown divided by 1024.0; for example, 2000 gives 1.953125.
        val transfer = p.optLong("transfer_enable", -1L)
        val transferUnit = when {
            transfer <= 0L -> activity.getString(R.string.shop_transfer_unlimited)
            transfer >= 1024L -> activity.getString(R.string.shop_transfer_tb, transfer / 1024.0)
            else -> activity.getString(R.string.shop_transfer_gb, transfer)
        }
        // A period is kept only when its field is present, not null and not negative.
        val periods  = activity.periodOptions.mapNotNull { opt ->
            val cents  = (if (p.isNull(opt.field)) null else p.optInt(opt.field, -1).takeIf { it >= 0 })
                ?: return@mapNotNull null
            val suffix = opt.suffixRes?.let { activity.getString(it) } ?: ""
            ShopActivity.PlanPeriod(opt.field, suffix, cents)
        }
        if (periods.isEmpty()) continue
        // reset_price becomes null when it is absent, null or negative.
        val resetPrice = if (p.isNull("reset_price")) null
            else p.optInt("reset_price", -1).takeIf { it >= 0 }
        results += sort to ShopActivity.Plan(planId, name, transferUnit, transfer, ArrayList(periods), resetPrice, isPremium)
    }
    // sortedBy is stable, so plans with equal sort values, including the default 99, keep list
    // order, with fallback plans after the API plans.
    return results.sortedBy { it.first }.map { it.second }
}
