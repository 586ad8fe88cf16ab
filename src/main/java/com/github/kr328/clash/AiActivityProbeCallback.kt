/*
 * Handles the result of the page-readiness probe run in AiActivity's WebView. A probe that is not
 * ready on attempt 0 schedules AiActivityProbeRetry, which probes again with attempt 1; a second
 * failure calls fail(). When the probe reports ready, the callback injects a back button into the
 * page, records the working route in ShopAiRoute and its SharedPreferences, and ends the loading
 * state.
 */
package com.github.kr328.clash

import android.content.Context
import android.content.SharedPreferences
import android.webkit.ValueCallback
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.ShopAiRoute
import com.github.metacubex.clash.alpha.R
import org.json.JSONObject

class AiActivityProbeCallback(
    private val gen: Int,
    private val activity: AiActivity,
    private val attempt: Int,
) : ValueCallback<String?> {
    override fun onReceiveValue(s: String?) {
        // Results of an outdated probe, or arriving after loading ended, are ignored
        if (gen == activity.probeGen && activity.loading) {
            val state = s?.replace("\"", "")
            // JSON quotes are stripped first, so a result of "no" becomes no and counts as not
            // ready, while ok, the text null or a missing value all count as ready.
            if (state != null && state != "ok" && state != "null") {
                // Page not ready: probe once more, then give up
                if (attempt == 0) {
                    // The retry carries the same gen, so a newer load still makes it a no-op.
                    activity.handler.postDelayed(AiActivityProbeRetry(activity, gen, 0), 1500L)
                } else {
                    activity.fail()
                }
            } else {
                activity.loadedOnce = true
                // The script returns no when there is no header.topbar. It returns ok without
                // changes when #cmfaBack already exists, so a repeat injection adds no second
                // button. Otherwise it adds a button that posts {type:'appBack'} to
                // window.AiNative.postMessage. JSONObject.quote makes the label a valid JS string
                // literal.
                activity.web?.evaluateJavascript(
                    "(function(){var bar=document.querySelector('header.topbar');if(!bar)return 'no';if(document.getElementById('cmfaBack'))return 'ok';var st=document.createElement('style');st.textContent='#cmfaBack ~ .model-name{padding-left:2px}';document.head.appendChild(st);var b=document.createElement('button');b.id='cmfaBack';b.type='button';b.className='icon-btn';b.setAttribute('aria-label'," +
                        JSONObject.quote(activity.getString(R.string.abc_action_bar_up_description)) +
                        ");b.innerHTML='<svg viewBox=\"0 0 24 24\" width=\"20\" height=\"20\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><path d=\"M19 12H5\"/><path d=\"m12 19-7-7 7-7\"/></svg>';b.addEventListener('click',function(e){e.preventDefault();e.stopPropagation();window.AiNative&&window.AiNative.postMessage(JSON.stringify({type:'appBack'}));});bar.insertBefore(b,bar.firstChild);return 'ok';})()",
                    AiActivityBackButtonCallback(activity)
                )
                if (activity.loading) {
                    Analytics.event(
                        "Ai",
                        if (activity.failures > 0) "\u52a0\u8f7d\u91cd\u8bd5\u6210\u529f" else "\u52a0\u8f7d\u6210\u529f",
                        null
                    )
                    // All ShopAiRoute fields are read and written under its lock. current must
                    // already be set, because !! throws if it is null.
                    synchronized(ShopAiRoute) {
                        val current = ShopAiRoute.current!!
                        // The source event fires only when no route was pinned yet.
                        if (ShopAiRoute.pinned == null) {
                            Analytics.event("Ai", "\u5730\u5740-" + current.source, null)
                        }
                        ShopAiRoute.pinned = current
                        ShopAiRoute.failures = 0
                        val lastFailed = ShopAiRoute.lastFailed
                        ShopAiRoute.lastFailed = null
                        // A route failed before this one worked: remember it as bad
                        if (lastFailed != null && lastFailed.url != current.url) {
                            // The bad route is kept in memory and is also persisted in its sealed
                            // form, together with the time it was marked.
                            ShopAiRoute.bad = lastFailed
                            ShopAiRoute.badAt = System.currentTimeMillis()
                            val editor: SharedPreferences.Editor = activity.applicationContext
                                .getSharedPreferences("shop_ai_route", Context.MODE_PRIVATE).edit()
                            editor.putString("bad", lastFailed.sealed)
                            editor.putLong("bad_at", ShopAiRoute.badAt)
                            editor.apply()
                        }
                        // The cached ok route is rewritten only when its url changes, and it takes
                        // a fixed source label.
                        if (ShopAiRoute.ok?.url != current.url) {
                            ShopAiRoute.ok = ShopAiRoute.Route(current.sealed, current.url, "\u7f13\u5b58")
                            val editor: SharedPreferences.Editor = activity.applicationContext
                                .getSharedPreferences("shop_ai_route", Context.MODE_PRIVATE).edit()
                            editor.putString("ok", current.sealed)
                            editor.apply()
                        }
                    }
                    // Cancelling the watchdog and the pending retry stops a later timeout from
                    // calling fail() on a page that has already loaded.
                    activity.handler.removeCallbacks(activity.watchdog)
                    activity.handler.removeCallbacks(activity.retryRunnable)
                    activity.loading = false
                    activity.waiting = false
                    activity.failures = 0
                    activity.renderCover()
                }
                activity.pushAppTheme(true)
                activity.pushAppLang(true)
            }
        }
    }
}
