package com.github.kr328.clash.util

import android.content.Context

/** Returns the constructed subscribe URL if token is cached and non-empty, null otherwise. */
fun resolveSubscribeUrl(context: Context): String? {
    val prefs = context.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
    val token = prefs.getString("subscribe_token", null)
    // A missing token and an empty token both yield null, so no URL is built from a blank token.
    return token?.takeIf { it.isNotEmpty() }?.let { DomainResolver.buildSubscribeUrl(it) }
}
