/*
 * Prepares payment addresses from the server and opens them in PaymentWebActivity. normalizePayUrl
 * turns a server value into an absolute address, which openUsdtCashier then passes as the "url"
 * extra.
 */
package com.github.kr328.clash.util;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.github.kr328.clash.PaymentWebActivity;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * 支付入口：在 App 内的 {@link PaymentWebActivity} 中打开服务端返回的支付地址。
 */
public abstract class PaymentLauncher {

    public static final Regex USDT = new Regex("usdt");

    /** 清洗/补全从服务端拿到的支付地址。相对路径按解析到的线路基础补成绝对地址。 */
    public static String normalizePayUrl(String raw) {
        String url = StringsKt.trim(raw).toString();
        if (StringsKt.startsWith(url, "http://", true) || StringsKt.startsWith(url, "https://", true)) {
            return url;
        }
        DomainResolver.RaceResult r = DomainResolver.cached;
        // A relative value is joined to the cached race result's base, or to the fallback base
        // when there is none. Trailing slashes are cut from the base first, so "pay" and "/pay" on
        // base "B/" both become "B/pay".
        String base = (r != null && r.base != null) ? r.base : DomainResolver.getFallbackBase();
        base = StringsKt.trimEnd(base, '/');
        if (StringsKt.startsWith(url, "/", false)) {
            return base + url;
        }
        return base + "/" + url;
    }

    /**
     * 在 App 内的收银页打开支付地址。
     *
     * @return 是否已拉起；启动 Activity 出错时为 false。
     */
    public static boolean openUsdtCashier(Context context, String url) {
        try {
            CookieManager.getInstance();
            context.startActivity(new Intent(context, PaymentWebActivity.class)
                    .putExtra("url", url));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
